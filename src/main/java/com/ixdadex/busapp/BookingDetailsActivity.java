/*
 * Shows the booking stored on the application. When its status is CONFIRMED, the screen lists
 * everything, including a QR code of the reference, fares, seats and the special request; any
 * other status or no booking swaps in a message layout with an unconfirmed warning. A PROCESSING
 * booking is fetched again in the background, and the screen is recreated once the status changes.
 * The print menu item renders the details panel to a PNG in the cache and opens it through a
 * FileProvider URI. With INTENT_KEY_SHOW_CONFIRMATION set, a confirmation line and navigation
 * buttons appear, and Up finishes the screen instead of going back.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ixdadex.busapp.async.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.display.FontLoader;
import com.ixdadex.busapp.display.ZawgyiConverter;
import com.ixdadex.busapp.export.BarcodeBitmapFactory;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.BookingStatus;
import com.ixdadex.busapp.rest.models.TicketRep;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.yeaunglan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;

public class BookingDetailsActivity extends ActionBarActivity   {

    /**
     * Each call writes a new file named by a random UUID under cache/images, so repeated prints
     * never overwrite one another. The method returns null when writing fails, and
     * printBookingDetails checks for that before sharing.
     */
    private File saveBitmapToCache(Bitmap bitmap){
        File file = null;
        try {
            String filename = UUID.randomUUID().toString()+".png";
            File imagesDir = new File(getCacheDir(), "images");
            // The result of mkdirs is not checked. If the folder cannot be created, the
            // FileOutputStream below throws FileNotFoundException, an IOException, and the method
            // returns null.
            imagesDir.mkdirs();

            FileOutputStream imageOut = new FileOutputStream(imagesDir+"/"+filename);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOut);
            imageOut.close();

            // Built from the same folder and name as the path written above, so it refers to the
            // saved image.
            file = new File(imagesDir, filename);
        } catch (IOException e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage());
        }

        return file;
    }

    private void showBookingDetails(BookingInfoRep bookingInfoRep){
        MainApplication application = (MainApplication)getApplication();
        boolean isMyanmar = application.isMyanmarRegion();

        // The locale is fixed to English so that month names stay English whatever the device
        // language.
        DateFormat dateFormat = new SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH);

        try {
            ImageView qrCodeImage = (ImageView) findViewById(R.id.qrCodeImageView);
            // Encodes the booking reference as a 600 by 300 QR bitmap. On a WriterException the
            // image stays empty, and the remaining fields are still filled.
            Bitmap bmp = BarcodeBitmapFactory.encode(bookingInfoRep.bookingReferenceNumber, BarcodeFormat.QR_CODE, 600, 300);
            qrCodeImage.setImageBitmap(bmp);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        TextView bookingRefNo =  (TextView) findViewById(R.id.bookingRefNumber);
        bookingRefNo.setText("Booking Ref# "+bookingInfoRep.bookingReferenceNumber);

        TextView bookingStatus = (TextView) findViewById(R.id.bookingStatus);
        bookingStatus.setText(bookingInfoRep.bookingStatus + "");

        TextView traveller = (TextView) findViewById(R.id.traveller);
        // The converted Unicode name goes here in the normal font, while the view below shows the
        // raw name in the Zawgyi typeface.
        traveller.setText(ZawgyiConverter.zawgyiToUnicode(bookingInfoRep.primaryTraveller.name));

        TextView travellerZawgyi = (TextView) findViewById(R.id.travellerZawgyi);
        travellerZawgyi.setTypeface(FontLoader.getZawgyiTypeface(this, Typeface.NORMAL));
        travellerZawgyi.setText(bookingInfoRep.primaryTraveller.name);

        TextView contactNo = (TextView)findViewById(R.id.contactNumber);
        contactNo.setText(bookingInfoRep.primaryTraveller.primaryPhone);

        TextView bookingRoute = (TextView) findViewById(R.id.bookingRoute);
        bookingRoute.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        // The check is on the Myanmar route name even when the English name is the one displayed,
        // so a null Myanmar name leaves the route empty in both modes.
        if(bookingInfoRep.tripRep != null && bookingInfoRep.tripRep.routeRep.routeNameMM != null) {
            bookingRoute.setText(isMyanmar?application.toDisplayText(bookingInfoRep.tripRep.routeRep.routeNameMM) : bookingInfoRep.tripRep.routeRep.routeNameEN);
        }

        TextView bookingSource = (TextView)findViewById(R.id.bookingSource);
        bookingSource.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        if(bookingInfoRep.subRouteRep != null && bookingInfoRep.subRouteRep.source != null) {
            bookingSource.setText(isMyanmar?application.toDisplayText(bookingInfoRep.subRouteRep.source.nameMM) : bookingInfoRep.subRouteRep.source.nameEN);
        }

        TextView bookingDest = (TextView)findViewById(R.id.bookingDestination);
        bookingDest.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        if(bookingInfoRep.subRouteRep != null && bookingInfoRep.subRouteRep.destination != null) {
            bookingDest.setText(isMyanmar?application.toDisplayText(bookingInfoRep.subRouteRep.destination.nameMM)  : bookingInfoRep.subRouteRep.destination.nameEN);
        }

        TextView departureGate = (TextView) findViewById(R.id.departureGate);
        // A missing gate shows "Not available" rather than an empty field.
        if(bookingInfoRep.tripRep.departureGate != null) {
            departureGate.setText(bookingInfoRep.tripRep.departureGate.nameEN);
        }else{
            departureGate.setText("Not available");
        }

        TextView departureTime = (TextView) findViewById(R.id.departureTime);
        departureTime.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        // When the sub-route and main departures are equal, one time is shown. Otherwise two lines
        // are shown: the boarding time at the sub-route source, then the main departure labelled
        // with the route's first stop. This branch reads subRouteRep.source without a null check.
        if(bookingInfoRep.tripRep.scheduleRep.departureDateTime.equals(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime)) {
            departureTime.setText(dateFormat.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime.getTime()));
        }else{
            String routeSource = isMyanmar?application.toDisplayText(bookingInfoRep.tripRep.routeRep.routeNameMM) : bookingInfoRep.tripRep.routeRep.routeNameEN;
            // Takes the text before the first "-" as the route's starting point. For example,
            // "Yangon - Mandalay" gives "Yangon ", which is trimmed below.
            routeSource =routeSource.split("-")[0];
            String subRouteSource = isMyanmar?application.toDisplayText(bookingInfoRep.subRouteRep.source.nameMM) : bookingInfoRep.subRouteRep.source.nameEN;

            // replace removes every space, not only the outer ones, so a two-word place such as
            // "New Town" becomes "NewTown".
            routeSource = routeSource.trim().replace(" ", "");
            subRouteSource = subRouteSource.trim().replace(" ", "");

            String first = dateFormat.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime.getTime())+" ("+subRouteSource+")";
            String second = dateFormat.format(bookingInfoRep.tripRep.scheduleRep.departureDateTime.getTime())+" ("+routeSource+")";
            departureTime.setText(first+"\n"+second);
        }

        TextView checkInTime = (TextView) findViewById(R.id.checkInTime);
        checkInTime.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        checkInTime.setText(dateFormat.format(bookingInfoRep.tripRep.checkInTime.getTime()));

        TextView arrivalTime = (TextView) findViewById(R.id.arrivalTime);
        arrivalTime.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        arrivalTime.setText(dateFormat.format(bookingInfoRep.tripRep.scheduleRep.arrivalDateTime.getTime()));

        // Groups thousands with no decimals, using the default locale's grouping symbol; 15000
        // becomes "15,000" before " MMK" is appended.
        DecimalFormat df = new DecimalFormat("###,###");

        TextView totalAmount = (TextView)findViewById(R.id.totalAmount);
        totalAmount.setText(df.format(bookingInfoRep.totalAmount.amount) + " MMK");

        TextView netAmount = (TextView)findViewById(R.id.netAmount);
        netAmount.setText(df.format(bookingInfoRep.totalNetAmount.amount) + " MMK");

        TextView commissionAmount = (TextView)findViewById(R.id.commissionAmount);
        commissionAmount.setText(df.format(bookingInfoRep.totalAgentCommissionAmount.amount) + " MMK");

        TextView numberOfPassengers = (TextView) findViewById(R.id.numberOfPassengers);
        numberOfPassengers.setText(bookingInfoRep.numberOfTicket + "");

        String busNo = bookingInfoRep.busNo;

        if(bookingInfoRep.ticketRepList != null){
            TextView seatDesc = (TextView)findViewById(R.id.seatDescription);
			StringBuffer sb = new StringBuffer();
            for(TicketRep ticketRep:bookingInfoRep.ticketRepList){
                // Falls back to ticket bus numbers only while the booking's own number is null or
                // empty. The first ticket with a non-empty number therefore wins, and later
                // tickets do not replace it.
                if(busNo == null || busNo.isEmpty()){
                    busNo = ticketRep.busNo;
                }
                // Adds a newline before every entry except the first, giving one "seatNo
                // (seatType)" line per ticket.
                if(!sb.toString().isEmpty()){
                    sb.append("\n");
                }
                sb.append(ticketRep.seatTemplate.seatNo).append(" (").append(ticketRep.seatTemplate.seatType).append(")");
            }
			seatDesc.setText(sb.toString());
        }
        
        TextView specialRequest = (TextView)findViewById(R.id.specialRequest);
        specialRequest.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        
        TextView specialRequestZawgyi = (TextView)findViewById(R.id.specialRequestZawgyi);
        specialRequestZawgyi.setTypeface(FontLoader.getZawgyiTypeface(this, Typeface.NORMAL));
        
        // With no special request, the Unicode view reads "Not Available" and the Zawgyi view is
        // removed from the layout.
        if(bookingInfoRep.specialRequest != null){
        		specialRequest.setText(ZawgyiConverter.zawgyiToUnicode(bookingInfoRep.specialRequest));
        		specialRequestZawgyi.setText(bookingInfoRep.specialRequest);
        }else{
        	specialRequest.setText("Not Available");
        	specialRequestZawgyi.setVisibility(View.GONE);
        }

        TextView busNoTextView = (TextView)findViewById(R.id.busNo);
        busNoTextView.setText(busNo);


        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        TextView bookedDateTextView = (TextView) findViewById(R.id.bookedDateTextView);
        bookedDateTextView.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        bookedDateTextView.setText(sdf.format(bookingInfoRep.bookingDate));
    }

    /**
     * finishActivity(0) ends an activity that this one started with request code 0; it does not
     * finish this screen, which stays on the back stack.
     */
    private void goToMainMenu(){
        Intent mainMenuActivityIntent = new Intent(this, MainActivity.class);
        startActivity(mainMenuActivityIntent);
        finishActivity(0);
    }

    private void goToSearchTrip(){
        Intent intent = new Intent(this, SearchTripActivity.class);
        startActivity(intent);
        finishActivity(0);
    }

    /**
     * Switches the panel to a print form before rendering it: the status message and the service
     * and net amount rows are hidden, and the operator name is shown. The bitmap is saved and
     * offered to a viewer, and then the form is restored. The status message's earlier visibility
     * is saved first, so the restore returns it to whatever onCreate set.
     */
    public void printBookingDetails(){


        TextView statusMessage = (TextView) findViewById(R.id.statusMessage);
        int statusMessageVisibility = statusMessage.getVisibility();
        statusMessage.setVisibility(View.GONE);
        TextView operatorName = (TextView) findViewById(R.id.operatorName);
        operatorName.setVisibility(View.VISIBLE);


        View serviceAmountWrapper = findViewById(R.id.serviceAmountWrapper);
        serviceAmountWrapper.setVisibility(View.GONE);

        View netAmountWrapper = findViewById(R.id.netAmountWrapper);
        netAmountWrapper.setVisibility(View.GONE);

        View view = findViewById(R.id.bookingDetailsWrapper);
        // Lays the panel out again at its current width for the rows just hidden or shown. This must
        // run after layout, because a zero width makes createBitmap throw.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + view.getMeasuredWidth(), view.getTop() + view.getMeasuredHeight());
        // The bitmap takes width × height × 4 bytes. For example, a 1080 by 3000 panel needs about
        // 13 MB.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.draw(c);

        File file = saveBitmapToCache(bitmap);

        // getUriForFile throws IllegalArgumentException unless a provider with this authority is
        // declared and its paths cover the cache images folder.
        String fileProviderAuthority = "com.ixdadex.busapp.yeaunglan.fileprovider";

        if(file != null){
            Uri contentUri = FileProvider.getUriForFile(this, fileProviderAuthority, file);
            if (contentUri != null) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_VIEW);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                // FileProvider derives the MIME type from the file extension, so the ".png" name
                // yields an image type for the viewer.
                shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));

                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                startActivity(Intent.createChooser(shareIntent, "Choose an app"));

            }
        }

        // startActivity returns at once, so the on-screen layout is restored immediately rather
        // than after the chosen app closes.
        statusMessage.setVisibility(statusMessageVisibility);
        operatorName.setVisibility(View.GONE);
        serviceAmountWrapper.setVisibility(View.VISIBLE);
        netAmountWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the booking stored on the application. While that booking is still PROCESSING, it is
     * fetched again in the background; once the fetched booking is no longer PROCESSING it replaces
     * the stored one and the screen is created again with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any exception during setup is printed and shown in a dialog titled "Booking Detail
        // Error" instead of ending the screen.
        try{
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_booking_details);

            Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
            toolbar.setSubtitle(Html.fromHtml("<small>"+getString(R.string.app_name)+"</small>"));
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            final MainApplication application = (MainApplication) getApplication();

            BookingInfoRep bookingInfoRep = application.getBookingInfo();
            if(bookingInfoRep != null && BookingStatus.PROCESSING == bookingInfoRep.bookingStatus){
                // refresh the booking by calling the REST api again.


                Call<BookingInfoRep> pendingCall = application.getBookingApi().getBooking(bookingInfoRep.id);

                AuthHttpCallAsyncTask<BookingInfoRep> authCallAsyncTask = new AuthHttpCallAsyncTask (this, application, pendingCall);
                authCallAsyncTask.setCallback(new AuthHttpCallAsyncTask.AuthCallback<BookingInfoRep>() {
                    @Override
                    public void onSuccess(BookingInfoRep result) {
                        // A refreshed booking that is still PROCESSING is ignored. After recreate,
                        // the stored booking is no longer PROCESSING, so the new screen does not
                        // fetch again, and the refresh cannot loop.
                        if (result != null && result.bookingStatus != BookingStatus.PROCESSING) {
                            application.setBookingInfo(result);
                            recreate();
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        AlertDialogHelper.showMessage(BookingDetailsActivity.this, "Booking Detail Error",  exception.getMessage());
                    }
                });
                authCallAsyncTask.execute();
            }

            // Set by the screen that launched this one; it also decides how the Up button behaves
            // in onOptionsItemSelected.
            boolean showConfirmation = getIntent().getBooleanExtra("INTENT_KEY_SHOW_CONFIRMATION", false);

            if(showConfirmation){
                TextView statusMessage = (TextView) findViewById(R.id.statusMessage);
                statusMessage.setVisibility(View.VISIBLE);
                statusMessage.setText("The booking is confirmed.");

                View goMainMenuBtnWrapper = findViewById(R.id.go_main_menu);
                goMainMenuBtnWrapper.setVisibility(View.VISIBLE);

                Button goMainMenu = (Button)findViewById(R.id.go_main_menu_btn);
                goMainMenu.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
                goMainMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToMainMenu();
                    }
                });

                Button goAnotherTrip = (Button)findViewById(R.id.go_another_trip_btn);
                goAnotherTrip.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
                goAnotherTrip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToSearchTrip();
                    }
                });
            }

            // Only CONFIRMED bookings get the detail view. Any other status, or no booking,
            // replaces the whole content view, which discards the confirmation views set up just
            // above.
            if(bookingInfoRep != null && bookingInfoRep.bookingStatus == BookingStatus.CONFIRMED){
                showBookingDetails(bookingInfoRep);
            }else{
                setContentView(R.layout.activity_message);
                // The new layout has its own app bar, so the action bar must be bound again.
                setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
                if(bookingInfoRep!=null){
                    messageTextView.setText(getResources().getString(R.string.label_booking_unconfirmed_warning) + " " + bookingInfoRep.bookingReferenceNumber);
                }else {
                    // With no stored booking, "N/A" is appended to the warning in place of a
                    // reference number.
                    messageTextView.setText(getResources().getString(R.string.label_booking_unconfirmed_warning) + "N/A");
                }

            }

        }catch (Exception exception){
            exception.printStackTrace();
            AlertDialogHelper.showMessage(this, "Booking Detail Error", exception.getMessage());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_booking_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so the settings, print and home items all report the event as handled;
        // only other items take the result from super.
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            handled = true;
        }else if (id == R.id.action_print) {
            printBookingDetails();
        }else if( id == android.R.id.home){

            boolean showConfirmation = getIntent().getBooleanExtra("INTENT_KEY_SHOW_CONFIRMATION", false);

            // After a fresh confirmation, Up finishes this screen. Otherwise it behaves like the
            // back key.
            if(showConfirmation){
                finish();
            }else{
                onBackPressed();
            }

        }else {
        	handled = super.onOptionsItemSelected(item);
        }

        return handled;


    }


}
