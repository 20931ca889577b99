/*
 * Holds a list of per-route sales rows and nothing else.
 */
package com.ixdadex.busapp.rest.models.report;

import java.util.List;

public class RouteSalesReport {
	public List<RouteSalesReportRow> routeSaleRepList;
}
