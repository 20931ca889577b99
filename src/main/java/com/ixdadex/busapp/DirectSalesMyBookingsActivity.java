/*
 * Lists bookings from the wrapper API in a RecyclerView, ten per request. onCreate builds the
 * adapter and loads the first page. Tapping the load-more row adds a progress row and appends the
 * next page. Tapping a booking stores it in MainApplication and opens
 * DirectSalesBookingDetailsActivity. sortField is shared by the sort menu, the first-page reload
 * and later page loads, so all requests use the chosen order. On an authentication failure the
 * token is cleared and the user is sent to LoginActivity.
 */
package com.ixdadex.busapp;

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
import android.widget.Toast;

import okhttp3.Headers;

import com.ixdadex.busapp.async.AuthenticationFailedException;
import com.ixdadex.busapp.async.HttpCallAsyncTask;
import com.ixdadex.busapp.export.BookingExcelExporter;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.widgets.BookingInfoAdapter;
import com.ixdadex.busapp.widgets.ChoiceDialog;
import com.ixdadex.busapp.yeaunglan.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;

public class DirectSalesMyBookingsActivity extends ActionBarActivity {

    private BookingInfoAdapter bookingAdapter;
    /**
     * This is the API ordering key, either "bookingdate" (the default) or "departuredate" as
     * chosen in the sort dialog.
     */
    private String sortField = "bookingdate";

    /**
     * Exports only the bookings already loaded into the adapter. Load-more and progress rows are
     * skipped by the type check, and the file is sent through ACTION_SEND with a subject holding
     * today's date.
     */
    private void exportBookings() {

        Object[] items = bookingAdapter.getItems().toArray();
        List<BookingInfoRep> bookingInfoReps = new ArrayList<>();

        for (Object o : items) {
            if (o instanceof BookingInfoRep) {
                bookingInfoReps.add((BookingInfoRep) o);
            }
        }

        String subject = getResources().getString(R.string.app_name) + " - Bookings Exported on " + new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH).format(Calendar.getInstance().getTime());
        try {

            File excelFile = BookingExcelExporter.exportBookings(bookingInfoReps, "data-export.xls");
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("application/vnd.ms-excel");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(excelFile));

            startActivity(intent);
        } catch (IOException e) {
            // A failed export only shows a toast; nothing is sent.
            Toast.makeText(this, "Error Occurred", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Fetches one page of ten in the given order and appends it to the adapter. A load-more row is
     * added again only while the server's total row count is above the number of rows the adapter
     * holds.
     */
    private void loadBookingPage(int pageNo, String orderBy) {

        final MainApplication application = (MainApplication) getApplication();
        Call<BookingInfoListRep> call = application.getWrapperApi().listBookings(pageNo, 10, orderBy);
        HttpCallAsyncTask<BookingInfoListRep> task = new HttpCallAsyncTask<>(this, call);

        task.setCallback(new HttpCallAsyncTask.HttpCallback<BookingInfoListRep>() {
            @Override
            public void onSuccess(BookingInfoListRep result, Headers headers) {

                bookingAdapter.appendNewBookings(result.bookingInfoRepList);

                // For example, if the server reports 25 rows and the adapter holds 20, a load-more
                // row is added; at 25 or more, none is.
                if(result.totalRowCount > bookingAdapter.getItems().size()){
                    bookingAdapter.addLoadMoreItem();
                }
            }

            @Override
            public void onError(Exception ex) {
                Toast.makeText(DirectSalesMyBookingsActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                // The progress row gives way to the load-more row again, so the user can retry.
                bookingAdapter.removeLoadingItems();
                bookingAdapter.addLoadMoreItem();
                // On an authentication failure the stored token is cleared, this screen closes and
                // the login screen opens.
                if(ex instanceof AuthenticationFailedException){

                    application.clearDirectSalesAuthToken();
                    finish();
                    Intent intent = new Intent(DirectSalesMyBookingsActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        task.execute();
    }

    /**
     * Reloads from page 0 and replaces the whole list, showing the full-screen progress overlay
     * while the request runs. It is used on start and whenever the sort order changes.
     */
    private void reloadBookings(String orderBy) {

        final View progressBar = findViewById(R.id.progressBarWrapper);
        progressBar.setVisibility(View.VISIBLE);

        final MainApplication application = (MainApplication) getApplication();

        Call<BookingInfoListRep> call = application.getWrapperApi().listBookings(0, 10, orderBy);
        HttpCallAsyncTask<BookingInfoListRep> task = new HttpCallAsyncTask<>(this, call);
        task.setCallback(new HttpCallAsyncTask.HttpCallback<BookingInfoListRep>() {
            @Override
            public void onSuccess(BookingInfoListRep result, Headers headers) {

                progressBar.setVisibility(View.GONE);
                if(result.bookingInfoRepList != null){
                    // The toast shows how many bookings came back, or "null list" when the
                    // response had none; the null list is still passed on to replaceItems.
                    Toast.makeText(DirectSalesMyBookingsActivity.this, result.bookingInfoRepList.size() +"", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(DirectSalesMyBookingsActivity.this, "null list", Toast.LENGTH_SHORT).show();
                }
                bookingAdapter.replaceItems(result.bookingInfoRepList);
                if(result.totalRowCount > bookingAdapter.getItems().size()){
                    bookingAdapter.addLoadMoreItem();
                }
            }

            @Override
            public void onError(Exception ex) {

                Toast.makeText(DirectSalesMyBookingsActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);

                if(ex instanceof AuthenticationFailedException){

                    application.clearDirectSalesAuthToken();
                    finish();
                    Intent intent = new Intent(DirectSalesMyBookingsActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        task.execute();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bookings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MainApplication application = (MainApplication) getApplication();
        // The adapter starts empty; reloadBookings at the end of onCreate fills it.
        bookingAdapter = new BookingInfoAdapter(application, this, new ArrayList<Object>());

        RecyclerView myBookingListView = (RecyclerView) findViewById(R.id.myBookingListView);
        myBookingListView.setAdapter(bookingAdapter);
        myBookingListView.setLayoutManager(new LinearLayoutManager(this));

        bookingAdapter.setOnItemClickListener(new BookingInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Object item = bookingAdapter.getItems().get(position);

                if(item instanceof BookingInfoAdapter.LoadMoreItem){
                    bookingAdapter.addProgressItem();
                    // The page number comes from the adapter's row count, taken after the progress
                    // row has been added, so that row is included in the count.
                    int pageNo = bookingAdapter.getItems().size() - 1;

                    loadBookingPage(pageNo, sortField);

                }else if(item instanceof BookingInfoRep){
                    BookingInfoRep booking = (BookingInfoRep) item;
                    ((MainApplication) getApplication()).setBookingInfo(booking);
                    Intent intent = new Intent(DirectSalesMyBookingsActivity.this, DirectSalesBookingDetailsActivity.class);
                    intent.putExtra("BOOKING_ID", booking.id);

                    startActivity(intent);
                }

            }

        });

        reloadBookings(sortField);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_bookings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if( id == R.id.action_sort){
            ChoiceDialog choiceDialog = new ChoiceDialog(this, "Order the list");
            String[] choices = {"By Departure Date", "By Booking Date"};
            String[] keys = {"departuredate", "bookingdate"};
            choiceDialog.showChoices(choices, keys, new ChoiceDialog.ChoiceListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onSelected(String key, String choice) {

                    // The new key is kept so that later page loads use the same order, and the
                    // list restarts from page 0.
                    DirectSalesMyBookingsActivity.this.sortField = key;
                    reloadBookings(DirectSalesMyBookingsActivity.this.sortField);

                }
            });
        }else if(id == R.id.action_export){
            exportBookings();
        }else{
            // Sort and export are consumed here and return true; any other item goes to super.
            return super.onOptionsItemSelected(item);
        }


        return true;
    }
}
