/*
 * One route's sales for a day: date and weekday as text, route names, currency, amount and a boxed
 * ticket count, all in private fields.
 */
package com.ixdadex.busapp.rest.models.report;

public class DaySalesReport {
	private String departureDateInString; 
	private String day; 
	private String routeId;
	private String routeNameEN;
	private String routeNameMM;
	private String currency;
	private double totalAmount;
	private Long numberOfTicket;
}
