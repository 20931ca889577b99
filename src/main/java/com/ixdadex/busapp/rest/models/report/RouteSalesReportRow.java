/*
 * One route's sales: route id, EN and MM names, amount and a boxed ticket count.
 */
package com.ixdadex.busapp.rest.models.report;

public class RouteSalesReportRow {
	public String routeId;
	public String routeNameEN;
	public String routeNameMM;
	public double totalAmount;
	public Long numberOfTicket;
}
