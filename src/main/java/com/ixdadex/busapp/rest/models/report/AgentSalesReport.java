/*
 * Holds a list of per-agent sales rows and two row counters.
 */
package com.ixdadex.busapp.rest.models.report;

import java.util.List;

public class AgentSalesReport {
	public int totalRowReturn;
	public int totalRowCount;
	public List<AgentSalesReportRow> agentSaleRepList;
}
