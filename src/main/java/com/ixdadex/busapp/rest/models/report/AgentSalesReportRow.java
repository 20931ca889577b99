/*
 * One agent's sales: id, name, currency, total amount and ticket count.
 */
package com.ixdadex.busapp.rest.models.report;

public class AgentSalesReportRow {
	public String agentId;
	public String agentName;
	public String currency;
	public double totalAmount;
	public int numberOfTicket;
}
