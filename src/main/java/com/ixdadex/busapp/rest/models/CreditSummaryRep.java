/*
 * An agent's id and name with credit limit, deposit and used amounts.
 */
package com.ixdadex.busapp.rest.models;

public class CreditSummaryRep {
    public MoneyRep creditLimit;
    public MoneyRep depositAmount;
    public MoneyRep usedAmount;
    public String agentId;
    public String agentName;
}
