/*
 * Describes one agent: ids, names, location, contact details and three MoneyRep balances, plus a
 * boolean flag arwarning that reads false when unset.
 */
package com.ixdadex.busapp.rest.models;

public class AgentRep {
    public String id;
    public String agentName;
    public MoneyRep creditLimit;
    public MoneyRep depositAmount;
    public MoneyRep usedAmount;
    public String agentId;
    public String locationId;
    public String locationNameEN;
    public String locationNameMM;
    public String agentNameMM;
    public String nameMM;
    public String address;
    public String contactNumber;
    public boolean arwarning;
}
