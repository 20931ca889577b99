/*
 * Fetches one booking by the id in the launching intent's "BOOKING_ID" extra and fills a summary
 * of its reference, status, traveller, route, departure gate and times. onCreate builds the
 * booking API call and hands it to an AuthHttpCallAsyncTask. On success the result is drawn and
 * also stored on the application through setBookingInfo; on error a dialog shows the exception
 * message. The task is kept in a field so that onDestroy can cancel it.
 */
package com.ixdadex.busapp;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixdadex.busapp.async.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.display.FontLoader;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.yeaunglan.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import retrofit2.Call;

public class BookingConfirmationActivity extends ActionBarActivity {
    /**
     * Set only in onCreate, so onDestroy depends on onCreate having reached that assignment.
     */
    private AuthHttpCallAsyncTask<BookingInfoRep> authCallAsyncTask;

    private void showBookingInfo(BookingInfoRep bookingInfoRep){


        // No locale is given, so month abbreviations follow the device locale; the pattern gives
        // text such as "Mar 05, 2:30 PM".
        DateFormat dateFormat = new SimpleDateFormat("MMM dd, h:mm a");

        TextView bookingRefNo =  (TextView) findViewById(R.id.bookingRefNumber);
        bookingRefNo.setText(bookingInfoRep.bookingReferenceNumber);

        TextView bookingStatus = (TextView) findViewById(R.id.bookingStatus);
        // Concatenating with "" turns the status into its string form; a null status shows as
        // "null".
        bookingStatus.setText(bookingInfoRep.bookingStatus + "");

        TextView traveller = (TextView) findViewById(R.id.traveller);
        traveller.setText(bookingInfoRep.primaryTraveller.name);

        TextView bookingRoute = (TextView) findViewById(R.id.bookingRoute);
        MainApplication application = (MainApplication)getApplication();
        bookingRoute.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        // In the Myanmar region the Myanmar route name is passed through toDisplayText; otherwise
        // the English name is shown unchanged.
        bookingRoute.setText(application.isMyanmarRegion()?application.toDisplayText(bookingInfoRep.tripRep.routeRep.routeNameMM) : bookingInfoRep.tripRep.routeRep.routeNameEN);

        TextView departureGate = (TextView) findViewById(R.id.departureGate);
        // Only the gate is guarded: with no gate the view keeps its layout text. The route,
        // schedule and traveller are read without null checks, so the reply must carry them.
        if(bookingInfoRep.tripRep.departureGate != null) {
            departureGate.setText(bookingInfoRep.tripRep.departureGate.nameEN);
        }

        TextView departureTime = (TextView) findViewById(R.id.departureTime);
        departureTime.setText(dateFormat.format(bookingInfoRep.tripRep.scheduleRep.departureDateTime.getTime()));

        TextView arrivalTime = (TextView) findViewById(R.id.arrivalTime);
        arrivalTime.setText(dateFormat.format(bookingInfoRep.tripRep.scheduleRep.arrivalDateTime.getTime()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_booking_confirmation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String bookingId = getIntent().getStringExtra("BOOKING_ID");
        final MainApplication application = (MainApplication)getApplication();

        Call<BookingInfoRep> pendingCall = application.getBookingApi().getBooking(bookingId);
        authCallAsyncTask = new AuthHttpCallAsyncTask(this, application, pendingCall);

        authCallAsyncTask.setCallback(new AuthHttpCallAsyncTask.AuthCallback<BookingInfoRep>() {
            @Override
            public void onSuccess(BookingInfoRep result) {
                showBookingInfo(result);
                // The booking is stored on the application after it is drawn;
                // BookingDetailsActivity reads it back through getBookingInfo.
                application.setBookingInfo(result);
            }

            @Override
            public void onError(Exception exception) {
                // The dialog body is whatever message the exception carries, under a fixed title.
                AlertDialogHelper.showMessage(BookingConfirmationActivity.this, "Booking Confirmation", exception.getMessage());
            }
        });

        authCallAsyncTask.execute();

    }

    /**
     * A lookup still running is cancelled, so neither callback reaches this destroyed screen.
     */
    @Override
    protected void onDestroy() {
        authCallAsyncTask.cancel(true);
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_booking_confirmation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
