/*
 * Bus sale summary rows together with overall amount and discount totals.
 */
package com.ixdadex.busapp.rest.models.report;

import java.util.List;

public class BusSaleSummaryReport {
	public double totalAmount;	
	public double totalDiscountAmount;	
	public List<BusSaleSummaryReportRow> busSaleSummaryRepList;
}
