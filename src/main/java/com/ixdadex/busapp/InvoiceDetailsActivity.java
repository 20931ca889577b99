/*
 * Displays the invoice held on MainApplication as a header and a table of lines. onCreate fills in
 * the invoice number, the status (a "Paid on" date when it is PAID) and, when present, the payment
 * reference. It then builds InvoiceLine rows: one heading row, one row per invoice item and two
 * closing rows for bank fees and net amount, shown in a vertical RecyclerView through
 * InvoiceLineAdapter. formatAddress shortens each item description for the Description column,
 * while the full description travels with the row.
 */
package com.ixdadex.busapp;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixdadex.busapp.rest.models.InvoiceLineItemRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.widgets.InvoiceLineAdapter;
import com.ixdadex.busapp.widgets.InvoiceLineAdapter.InvoiceLine;
import com.ixdadex.busapp.yeaunglan.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InvoiceDetailsActivity extends ActionBarActivity {
	
    /**
     * Groups thousands and rounds away decimals, e.g. 12500.0 becomes "12,500".
     */
    private DecimalFormat amountFormat = new DecimalFormat("###,###"); 
    
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.ENGLISH);
    
    /**
     * Keeps the first comma-separated part and every part from index 4 on, each trimmed, and drops
     * parts 1 to 3. "A, B, C, D, E, F" gives "A, E, F". Input with four or fewer parts yields only
     * "A", and null yields "".
     */
    public String formatAddress(String itemDescription) {
    	String str = "";
    	if (itemDescription != null) {
    		// split drops trailing empty strings, so "A, B, , ," yields only three parts.
    		String[] portions = itemDescription.split(",");
    		if (portions != null) {
    			if (portions[0] != null) {
        			str = portions[0].trim();
        		}
        		if (portions.length > 4) {
            		if (portions[4] != null) {
            			str += ", " + portions[4].trim();
            		}
            		if (portions.length >= 5) {
            			for (int i = 5; i < portions.length; i++) {
            				str += ", " + portions[i].trim();
            			}
            		}
            	}
    		}
    	}
    	return str;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MainApplication application = (MainApplication) getApplication();
        InvoiceRep invoice = application.getInvoice();
        
        TextView invoiceIdTextView = (TextView) findViewById(R.id.invoice_number);
        invoiceIdTextView.setText("Invoice # " + invoice.invoiceRefNumber);        
        TextView invoiceStatusTextView = (TextView) findViewById(R.id.invoice_status);
        String invoiceStatus = invoice.invoiceStatus;
        if ("PAID".equals(invoice.invoiceStatus)) {
        	invoiceStatus = "Paid on " + dateFormat.format(invoice.paidDateInString);
        }
        invoiceStatusTextView.setText(invoiceStatus);
        TextView invoicePaymentReferenceTextView = (TextView) findViewById(R.id.invoice_payment_reference);
        // With no reference, the view keeps whatever text the layout gives it.
        if (invoice.paymentReference != null) {
        	invoicePaymentReferenceTextView.setText("Payment Ref: " + invoice.paymentReference);
        }
        String description = "";
        String numberOfItem = "";
        String netAmount = "";
        String commAmount = "";
        String amount = "";
        String originalTicketDescription = "";
        
        List<InvoiceLine> invoiceLines = new ArrayList<InvoiceLine>();        
        // Only item rows pass true as the sixth argument; the heading and the closing rows pass
        // false.
        invoiceLines.add(new InvoiceLine("Description", "Qty", "Net Amt", "Comm", "Amt", false, originalTicketDescription));
        double totalCommAmount = 0.00;
        for (InvoiceLineItemRep item : invoice.invoiceItemRepList) {
        	description = formatAddress(item.itemDescription);
        	// The untrimmed description goes with the row alongside the shortened one.
        	originalTicketDescription = item.itemDescription;
        	numberOfItem = String.valueOf(item.numberOfItem);
        	netAmount = amountFormat.format(item.netAmount.amount);
        	// Commission is the gross amount minus the net amount: 10000 gross and 9000 net gives
        	// "1,000".
        	commAmount = amountFormat.format(item.amount.amount - item.netAmount.amount);
        	totalCommAmount += item.amount.amount - item.netAmount.amount;
        	amount = amountFormat.format(item.amount.amount);
        	invoiceLines.add(new InvoiceLine(description, numberOfItem, netAmount, commAmount, amount, true, originalTicketDescription));
        }
        
        // Bank fees and net amount come from paymentInfoRep, not from summing the item rows.
        invoiceLines.add(new InvoiceLine("Bank Fees", "", amountFormat.format(invoice.paymentInfoRep.paymentFee.amount), "", "", false, ""));
        invoiceLines.add(new InvoiceLine("Net Amount", "", amountFormat.format(invoice.paymentInfoRep.netAmount.amount), "", "", false, ""));
        
        RecyclerView invoiceLineListView = (RecyclerView) findViewById(R.id.invoiceLineItemListView);
        InvoiceLineAdapter adapter = new InvoiceLineAdapter(application, this, invoiceLines);
        invoiceLineListView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        invoiceLineListView.setLayoutManager(layoutManager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_invoice_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
