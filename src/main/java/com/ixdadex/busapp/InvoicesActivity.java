/*
 * Lists the logged-in agent's invoices five at a time, optionally filtered by one payment date.
 * InvoiceAdapter holds a mixed list of invoices and marker items. loadInvoices adds a progress
 * item, requests a page through AuthHttpCallAsyncTask, appends the results and adds a load-more
 * item while the server reports more rows. Tapping load-more requests the next page; tapping an
 * invoice stores it on the application and opens InvoiceDetailsActivity. The date menu item sets
 * or clears selectedDate, retitles itself, clears the adapter and reloads from the start.
 */
package com.ixdadex.busapp;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import com.ixdadex.busapp.async.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.rest.models.InvoiceListRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.widgets.InvoiceAdapter;
import com.ixdadex.busapp.yeaunglan.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;

public class InvoicesActivity extends ActionBarActivity {

    private InvoiceAdapter invoiceAdapter;
    
    /** The paymentdate sent to the server: ASCII digits whatever the display locale (Myanmar digits otherwise). */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    
    /**
     * Null means no date filter; loadInvoices then sends a null date.
     */
    private Date selectedDate = null;

    /**
     * Read on every call, so each request uses the user currently stored as last logged in.
     */
    private String getAgentId() {
        return ((MainApplication) getApplication()).getLastLoggedInUser().getUserId();
    }
    
    private void loadInvoices(int skip, String agentId, Date date) {
    	// The progress item is added before the request starts, so it shows while the page loads.
    	invoiceAdapter.addProgressItem();
    	
    	String formattedDate = null;
    	if (date != null) {
    		formattedDate = dateFormat.format(date);
    	}
    	
        MainApplication application = (MainApplication) getApplication();
        // Page size is fixed at 5; skip is the number of invoices already shown.
        Call<InvoiceListRep> call = application.getBookingApi().listInvoices(agentId, formattedDate, skip, 5);
        AuthHttpCallAsyncTask<InvoiceListRep> task = new AuthHttpCallAsyncTask<InvoiceListRep>(this, application, call);
        task.setCallback(new AuthHttpCallAsyncTask.AuthCallback<InvoiceListRep>() {

			@Override
			public void onSuccess(InvoiceListRep dataRep) {
				invoiceAdapter.addNewInvoices(dataRep.invoiceRepList);
				// A load-more item is added only while the server's total exceeds the adapter's
				// item count: 12 total rows against 5 items adds one.
				if (dataRep.totalRowCount > invoiceAdapter.getItems().size()) {
					invoiceAdapter.addLoadMoreItem();
				}
			}

			@Override
			public void onError(Exception e) {				
				if (e == null) {
					Toast.makeText(InvoicesActivity.this, "Null exception!", Toast.LENGTH_SHORT).show();
				} else {
					AlertDialogHelper.showMessage(
							InvoicesActivity.this, "Invoice Error", e.getMessage());
				}
			}
        	
        });
        task.execute();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoices);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        String appName = getString(R.string.app_name);
        String appNameHtml = "<small>" + appName + "</small>";
        toolbar.setSubtitle(Html.fromHtml(appNameHtml));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        final MainApplication application = (MainApplication) getApplication();
        
        invoiceAdapter = new InvoiceAdapter(application, this, new ArrayList<Object>());
        RecyclerView invoiceRecyclerView = (RecyclerView) findViewById(R.id.invoicesRecyclerView);
        invoiceRecyclerView.setAdapter(invoiceAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        invoiceRecyclerView.setLayoutManager(layoutManager);

        // The adapter is cleared before the first page, so loading always starts from skip 0 on an
        // empty list.
        invoiceAdapter.clearItems();
        loadInvoices(0, getAgentId(), null);
        
        invoiceAdapter.setOnItemClickListener(new InvoiceAdapter.OnItemClickListener() {
            public void onItemClick(View view, int position) {
            	Object selectedItem = invoiceAdapter.getItems().get(position);
            	if (selectedItem instanceof InvoiceAdapter.LoadMoreItem) {
            		// skip counts only invoices, not marker items; after two full pages it is 10.
            		int skip = invoiceAdapter.getInvoices().size();
            		// Passing the current selectedDate keeps later pages under the same date
            		// filter.
            		loadInvoices(skip, getAgentId(), selectedDate);            		
            	} else if (selectedItem instanceof InvoiceRep) {
            		InvoiceRep invoice = (InvoiceRep) selectedItem;
            		application.setInvoice(invoice);

                	Intent intent = new Intent(InvoicesActivity.this, 
                            InvoiceDetailsActivity.class);
                    startActivity(intent);
            	}
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_invoices, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_change_date) {
            final Calendar calendar = Calendar.getInstance();
            // The picker opens on the selected date, or on today when no date is set.
            if (selectedDate != null) {
            	calendar.setTime(selectedDate);
            }
            final DatePickerDialog dialog = new DatePickerDialog(
                    this, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        }
                    },
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            // The date is read from the dialog's picker here, when Select is pressed.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Select",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                        	if (which == DialogInterface.BUTTON_POSITIVE) {
                                int year = dialog.getDatePicker().getYear();
                                int month = dialog.getDatePicker().getMonth();
                                int day = dialog.getDatePicker().getDayOfMonth();
                                // Only year, month and day change; the time of day from
                                // Calendar.getInstance remains, and the request format drops it
                                // anyway.
                                calendar.set(year, month, day);
                                selectedDate = calendar.getTime();
                                // The title uses the device's default locale, unlike the fixed
                                // English format used for requests.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
                                String newTitle = dateFormat.format(selectedDate);
                                menuItem.setTitle(newTitle);
                                // Clearing before loading from skip 0 replaces the list instead of
                                // appending to invoices from the old filter.
                                invoiceAdapter.clearItems();
                                loadInvoices(0, getAgentId(), selectedDate);
                            }
                        }
                    });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Unset Date",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                        	if (which == DialogInterface.BUTTON_NEGATIVE) {
                        		// Unset Date removes the filter, resets the title and reloads
                        		// every invoice from the first page.
                        		selectedDate = null;
                        		menuItem.setTitle("Select Date");
                        		invoiceAdapter.clearItems();
                                loadInvoices(0, getAgentId(), selectedDate);
                            }
                        }
                    });

            dialog.show();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
