/*
 * Holds a list of daily sales rows and nothing else.
 */
package com.ixdadex.busapp.rest.models.report;

import java.util.List;

public class DailySalesReport {
	public List<DailySalesReportRow> dateSaleRepList;
}
