/*
 * Shows confirmed bookings in a RecyclerView, fetched ten at a time, with a trailing load-more row
 * while the server's total exceeds the rows held. loadBookings replaces the list from index 0, and
 * loadMoreBookings appends from the current count. Both use sortField, which the sort menu changes
 * before reloading. Tapping a booking stores it in MainApplication and opens the details screen;
 * tapping the load-more row adds a progress row and fetches the next page. The export item writes
 * the booking rows held in the adapter to an .xls file and offers it through a send intent.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.net.Uri;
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

import com.ixdadex.busapp.async.AuthHttpCallAsyncTask;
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
import java.util.Locale;

import retrofit2.Call;

public class MyBookingsActivity extends ActionBarActivity {
    /**
     * The adapter's items mix BookingInfoRep rows with marker rows for load-more and progress,
     * which is why items are handled as Object and checked with instanceof.
     */
    private BookingInfoAdapter adapter;
    /**
     * Sort key sent to the server. It is kept between pages so each later page follows the same
     * order as the first.
     */
    private String sortField = "bookingdate";

    private void loadMoreBookings(int startIndex, String sortField) {
        MainApplication app = (MainApplication) getApplication();
        // Same query as loadBookings except the start index, so pages line up with the first page
        // of ten.
        Call<BookingInfoListRep> call = app.getBookingApi().listBookings("CONFIRMED", null, startIndex, 10, sortField);

        AuthHttpCallAsyncTask<BookingInfoListRep> listTask = new AuthHttpCallAsyncTask<>(this, app, call);
        // Each override calls the base callback's onError first before doing its own list
        // handling.
        listTask.setCallback(new AuthHttpCallAsyncTask.AuthDialogCallback<BookingInfoListRep>(this){
            @Override
            public void onSuccess(BookingInfoListRep result) {
                adapter.appendNewBookings(result.bookingInfoRepList);
                // The new page is appended; a load-more row is added again only while the total
                // reported by the server exceeds the items now held.
                if (result.totalRowCount > adapter.getItems().size()) {
                    adapter.addLoadMoreItem();
                }
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);
                // The progress row gives way to the load-more row again, so the user can retry.
                adapter.removeLoadingItems();
                adapter.addLoadMoreItem();
            }
        });
        listTask.execute();
    }

    /**
     * Used both for the first load and after a sort change; replaceItems drops everything shown,
     * including any load-more row.
     */
    private void loadBookings(String sortField) {
        final View progressBar = findViewById(R.id.progressBarWrapper);
        progressBar.setVisibility(View.VISIBLE);
        MainApplication app = (MainApplication) getApplication();
        Call<BookingInfoListRep> listCall = app.getBookingApi().listBookings("CONFIRMED", null, 0, 10, sortField);

        AuthHttpCallAsyncTask<BookingInfoListRep> listTask = new AuthHttpCallAsyncTask<>(this, app, listCall);
        listTask.setCallback(new AuthHttpCallAsyncTask.AuthDialogCallback<BookingInfoListRep>(this) {
            @Override
            public void onSuccess(BookingInfoListRep result) {
                progressBar.setVisibility(View.GONE);
                adapter.replaceItems(result.bookingInfoRepList);
                // For example, with a total of 25 and ten rows returned, 25 > 10 adds a load-more
                // row; with a total of 8, no row is added.
                if (result.totalRowCount > adapter.getItems().size()) {
                    adapter.addLoadMoreItem();
                }
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);
                // The progress bar is hidden on both outcomes, so a failed load does not leave it
                // spinning.
                progressBar.setVisibility(View.GONE);
            }
        });
        listTask.execute();
    }

    private void exportBookings() {
        // Only BookingInfoRep items are exported, so the rows that have been loaded so far are
        // written, not every booking on the server.
        List<Object> items = adapter.getItems();
        // remove the load more item.
        List<BookingInfoRep> bookings = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof BookingInfoRep) {
                bookings.add((BookingInfoRep) item);
            }
        }

        // The date uses the English locale, so its format does not depend on the default locale
        // that MainApplication sets from the user's choice.
        String subject = getResources().getString(R.string.app_name) + " - Bookings Exported on " +
                new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Calendar.getInstance().getTime());

        try {
            // Any IOException from writing the file shows a toast and starts no share intent.
            File bookingsFile = BookingExcelExporter.exportBookings(bookings, "data-export.xls");
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("application/vnd.ms-excel");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // The receiving app gets a file Uri pointing at the exported file.
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bookingsFile));
            startActivity(sendIntent);
        } catch (IOException e) {
            Toast.makeText(this, "Error Occurred", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bookings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        String smallTitle = "<small>" + getString(R.string.app_name) + "</small>";
        toolbar.setSubtitle(Html.fromHtml(smallTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final MainApplication app = (MainApplication) getApplication();

        // The list starts empty and is filled by the loadBookings call at the end of onCreate.
        final List<Object> items = new ArrayList<>();
        adapter = new BookingInfoAdapter(app, this, items);

        RecyclerView listView = (RecyclerView) findViewById(R.id.myBookingListView);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter.setOnItemClickListener(new BookingInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                List<Object> items = adapter.getItems();
                Object item = items.get(position);
                // Dispatches on the tapped item's type; taps on any other row type, such as a
                // progress row, do nothing.
                if (item instanceof BookingInfoAdapter.LoadMoreItem) {
                    adapter.addProgressItem();
                    // The start index is the item count after adding the progress row, minus one,
                    // so that one extra row is not counted as a loaded booking.
                    int currentStartIndex = adapter.getItems().size() - 1;
                    loadMoreBookings(currentStartIndex, sortField);
                } else if (item instanceof BookingInfoRep){
                    BookingInfoRep bookingInfo = (BookingInfoRep) item;
                    ((MainApplication) getApplication()).setBookingInfo(bookingInfo);
                    // navigate to booking details
                    Intent intent = new Intent(MyBookingsActivity.this, BookingDetailsActivity.class);
                    intent.putExtra("BOOKING_ID", bookingInfo.id);
                    startActivity(intent);
                }
            }
        });
        loadBookings(sortField);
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

        if (id == R.id.action_sort) {
            ChoiceDialog sortDialog = new ChoiceDialog(this, "Order the list");
            String[] labels = new String[] { "By Departure Date", "By Booking Date" };
            String[] values = new String[] { "departuredate", "bookingdate" };
            sortDialog.showChoices(labels, values, new ChoiceDialog.ChoiceListener() {
                @Override
                public void onSelected(String value, String label) {
                    // The field is updated before reloading, so later load-more pages request the
                    // newly chosen order.
                    sortField = value;
                    loadBookings(sortField);
                }

                @Override
                public void onCancel() {

                }
            });
            return true;
        } else if (id == R.id.action_export) {
            exportBookings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
