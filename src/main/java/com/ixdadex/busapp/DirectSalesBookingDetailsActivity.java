/*
 * Shows one booking that the list screen stored in MainApplication, and shares it as an image.
 * onCreate sets up the toolbar, reads the stored BookingInfoRep and fills every view through
 * populateBookingDetails. The print menu action runs shareBookingDetails. It swaps some views,
 * draws the details wrapper to a bitmap and writes it through saveBitmapToCache into the app
 * cache. It then opens that file through a FileProvider URI in an ACTION_VIEW chooser and puts the
 * views back. The home action either finishes or behaves like back, depending on an intent extra.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ixdadex.busapp.display.FontLoader;
import com.ixdadex.busapp.display.ZawgyiConverter;
import com.ixdadex.busapp.export.BarcodeBitmapFactory;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.TicketRep;
import com.ixdadex.busapp.yeaunglan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class DirectSalesBookingDetailsActivity extends ActionBarActivity {

    /**
     * Writes the bitmap as a quality-100 PNG to the "images" folder in the cache directory, under
     * a random UUID name, so each share gets its own file. It returns that File, or null when
     * writing fails; shareBookingDetails skips sharing on null.
     */
    private File saveBitmapToCache(Bitmap bitmap) {
        File savedFile = null;
        try {
            String fileNamePrefix = UUID.randomUUID().toString();
            String fileNameSuffix = ".png";

            File cacheDirectory = new File(getCacheDir(), "images");
            // The result of mkdirs is ignored: an existing folder is fine, and a folder that
            // cannot be made shows up as an IOException from the stream below.
            cacheDirectory.mkdirs();
            FileOutputStream outputStream = new FileOutputStream(cacheDirectory
                    + "/" + fileNamePrefix + fileNameSuffix);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();

            // savedFile is set only after the stream has closed, so a failure at any earlier step
            // leaves the return value null.
            savedFile = new File(cacheDirectory, fileNamePrefix+ fileNameSuffix);
        } catch (final IOException e) {
            Log.e(getClass().getCanonicalName(), e.getMessage());
        }

        return savedFile;
    }

    /**
     * Fills each view from the booking. Route, source and destination use the Myanmar name passed
     * through application.toDisplayText when isMyanmarRegion is true, and the English name
     * otherwise. Only those three are null-checked; tripRep, its scheduleRep, checkInTime, the
     * three amounts and bookingDate are read directly, so they must be present.
     */
    private void populateBookingDetails(BookingInfoRep bookingInfoRep) {

        MainApplication application = (MainApplication) getApplication();
        boolean showMyanmarText = application.isMyanmarRegion();

        // The English locale keeps month names and AM/PM in English whatever the device language,
        // giving text like "Mar 05, 7:30 PM".
        DateFormat df = new SimpleDateFormat("MMM dd, h:mm a", java.util.Locale.ENGLISH);
        DateFormat bookingDateFormat = new SimpleDateFormat("MMM dd, yyyy", java.util.Locale.ENGLISH);

        ImageView qrCodeImage = (ImageView) findViewById(R.id.qrCodeImageView);
        try {
            // The QR code holds just the booking reference. If encoding throws WriterException,
            // the image view keeps whatever it had.
            qrCodeImage.setImageBitmap(BarcodeBitmapFactory.encode(bookingInfoRep.bookingReferenceNumber, BarcodeFormat.QR_CODE, 600, 300));
        } catch (WriterException e) {
            e.printStackTrace();
        }

        TextView textView = (TextView) findViewById(R.id.bookingRefNumber);
        textView.setText("Booking Ref# " + bookingInfoRep.bookingReferenceNumber);

        textView = (TextView) findViewById(R.id.bookingStatus);
        // Appending "" turns the status into text whatever its type, and gives "null" when it is
        // missing.
        textView.setText(bookingInfoRep.bookingStatus + "");

        textView = (TextView) findViewById(R.id.traveller);
        // The name is shown twice: here converted from Zawgyi to Unicode with the normal typeface,
        // and below as stored, drawn with the Zawgyi typeface.
        textView.setText(ZawgyiConverter.zawgyiToUnicode(bookingInfoRep.primaryTraveller.name));

        textView = (TextView) findViewById(R.id.travellerZawgyi);
        textView.setTypeface(FontLoader.getZawgyiTypeface(this, Typeface.NORMAL));
        textView.setText(bookingInfoRep.primaryTraveller.name);

        textView = (TextView) findViewById(R.id.contactNumber);
        textView.setText(bookingInfoRep.primaryTraveller.primaryPhone);

        textView = (TextView) findViewById(R.id.bookingRoute);
        textView.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        // The route is set only when the Myanmar name exists, even when the English name is the
        // one displayed; otherwise the view keeps its layout text.
        if (bookingInfoRep.tripRep != null && bookingInfoRep.tripRep.routeRep.routeNameMM != null) {
            textView.setText(showMyanmarText ?
                    application.toDisplayText(bookingInfoRep.tripRep.routeRep.routeNameMM) :
                    bookingInfoRep.tripRep.routeRep.routeNameEN);
        }

        textView = (TextView) findViewById(R.id.bookingSource);
        textView.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        if (bookingInfoRep.subRouteRep != null && bookingInfoRep.subRouteRep.source != null) {
            textView.setText(showMyanmarText ?
                    application.toDisplayText(bookingInfoRep.subRouteRep.source.nameMM) :
                    bookingInfoRep.subRouteRep.source.nameEN);
        }

        textView = (TextView) findViewById(R.id.bookingDestination);
        textView.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        if (bookingInfoRep.subRouteRep != null && bookingInfoRep.subRouteRep.destination != null) {
            textView.setText(showMyanmarText ?
                    application.toDisplayText(bookingInfoRep.subRouteRep.destination.nameMM) :
                    bookingInfoRep.subRouteRep.destination.nameEN);
        }

        // Departure Gate
        TextView departureGate = (TextView) findViewById(R.id.departureGate);
        // The gate always uses the English name, whatever the region setting.
        if(bookingInfoRep.tripRep.departureGate != null){
            departureGate.setText(bookingInfoRep.tripRep.departureGate.nameEN);
        } else {
            departureGate.setText("Not available");
        }


        textView = (TextView) findViewById(R.id.departureTime);
        textView.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));


        // When the sub-route leaves at a different time from the whole route, two lines are shown:
        // the sub-route time with its source, then the route time with the first part of the route
        // name. This branch also needs subRouteRep and the route names to be non-null.
        if(!bookingInfoRep.tripRep.scheduleRep.departureDateTime.equals(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime)){

            // The route name is cut at the first "-". For example, "A Town - B Town" gives "A Town
            // ", which the steps below turn into "ATown".
            String routeName = (showMyanmarText ?
                    application.toDisplayText(bookingInfoRep.tripRep.routeRep.routeNameMM) :
                    bookingInfoRep.tripRep.routeRep.routeNameEN).split("-")[0];

            String subRouteSource = (showMyanmarText ?
                    application.toDisplayText(bookingInfoRep.subRouteRep.source.nameMM) :
                    bookingInfoRep.subRouteRep.source.nameEN);

            // replace removes every space, not just those at the ends, so "New Town" becomes
            // "NewTown".
            routeName = routeName.trim().replace(" ", "");
            subRouteSource = subRouteSource.trim().replace(" ", "");

            String subRouteDepartureTimeDetails = df.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime.getTime()) + " (" + subRouteSource + ")";
            String routeDepartureTimeDetails = df.format(bookingInfoRep.tripRep.scheduleRep.departureDateTime.getTime()) + " (" + routeName + ")";
            textView.setText(subRouteDepartureTimeDetails + "\n" + routeDepartureTimeDetails);

        }else{
            String subRouteDepartureTimeDetails = df.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime.getTime());
            textView.setText(subRouteDepartureTimeDetails);

        }

        textView = (TextView) findViewById(R.id.checkInTime);
        textView.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        // Check-in and arrival use the same month-day-time format as departure.
        String checkInTime = df.format(bookingInfoRep.tripRep.checkInTime.getTime());
        textView.setText(checkInTime);

        textView = (TextView) findViewById(R.id.arrivalTime);
        textView.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        String arrivalTime = df.format(bookingInfoRep.tripRep.scheduleRep.arrivalDateTime.getTime());
        textView.setText(arrivalTime);

        // The pattern groups thousands and keeps no fraction digits. For example, 12500 gives
        // "12,500 MMK", and a fractional amount is rounded half-even.
        DecimalFormat decimalFormat = new DecimalFormat("###,###");
        textView = (TextView) findViewById(R.id.totalAmount);
        textView.setText(decimalFormat.format(bookingInfoRep.totalAmount.amount) + " MMK");
        textView = (TextView) findViewById(R.id.netAmount);
        textView.setText(decimalFormat.format(bookingInfoRep.totalNetAmount.amount) + " MMK");
        textView = (TextView) findViewById(R.id.commissionAmount);
        textView.setText(decimalFormat.format(bookingInfoRep.totalAgentCommissionAmount.amount) + " MMK");

        textView = (TextView) findViewById(R.id.numberOfPassengers);
        textView.setText("" + bookingInfoRep.numberOfTicket);

        // If the booking has no bus number, the loop takes the first non-empty bus number found on
        // its tickets.
        String busNo = bookingInfoRep.busNo;

        // With no ticket list, the seat view keeps its layout text and busNo stays as the booking
        // gave it.
        if (bookingInfoRep.ticketRepList != null) {
            textView = (TextView) findViewById(R.id.seatDescription);

            String seatDescription = "";
            for (TicketRep ticketRep : bookingInfoRep.ticketRepList) {
                if (busNo == null || busNo.isEmpty()) {
                    busNo = ticketRep.busNo;
                }
                // A newline goes only between entries, so two tickets give "seatNo (seatType)" on
                // two lines with nothing trailing.
                if (!seatDescription.isEmpty())
                    seatDescription += "\n";
                seatDescription += ticketRep.seatTemplate.seatNo + " (" + ticketRep.seatTemplate.seatType + ")";
            }

            textView.setText(seatDescription);
        }

        textView = (TextView) findViewById(R.id.specialRequest);
        textView.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        TextView specialRequestZawgyiView = (TextView) findViewById(R.id.specialRequestZawgyi);
        specialRequestZawgyiView.setTypeface(FontLoader.getZawgyiTypeface(this, Typeface.NORMAL));

        // The special request uses the same Unicode-plus-raw Zawgyi pair as the name. When it is
        // missing, only the Unicode view shows "Not Available" and the Zawgyi view is hidden.
        if (bookingInfoRep.specialRequest != null) {
            textView.setText(ZawgyiConverter.zawgyiToUnicode(bookingInfoRep.specialRequest));
            specialRequestZawgyiView.setText(bookingInfoRep.specialRequest);

        } else {
            textView.setText("Not Available");
            specialRequestZawgyiView.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.busNo);
        // busNo can still be null or empty here when neither the booking nor any ticket had one.
        textView.setText(busNo);

        textView = (TextView) findViewById(R.id.bookedDateTextView);
        textView.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        // The booking date is shown as month, day and four-digit year, without a time.
        String date = bookingDateFormat.format(bookingInfoRep.bookingDate);
        textView.setText(date);

    }

    /**
     * Swaps views to the shareable layout: it hides the status and the service and net amounts and
     * shows the operator name. It then lays the wrapper out again at its width, draws it to a
     * bitmap and restores the views afterwards. The wrapper must already be laid out, because a
     * zero width makes createBitmap throw.
     */
    public void shareBookingDetails(){

        TextView statusMessageTextView = (TextView) findViewById(R.id.statusMessage);
        // The status view's visibility is saved so that it can be restored exactly. The other
        // three views are reset to fixed states at the end, GONE and VISIBLE.
        int statusMessageVisibility = statusMessageTextView.getVisibility();
        statusMessageTextView.setVisibility(View.GONE);

        TextView operatorNameTextView = (TextView) findViewById(R.id.operatorName);
        operatorNameTextView.setVisibility(View.VISIBLE);

        View serviceAmountWrapper = findViewById(R.id.serviceAmountWrapper);
        serviceAmountWrapper.setVisibility(View.GONE);

        View netAmountWrapper = findViewById(R.id.netAmountWrapper);
        netAmountWrapper.setVisibility(View.GONE);

        View rootView = findViewById(R.id.bookingDetailsWrapper);
        // Measuring at the current exact width with an unspecified height lets the wrapper take
        // its full content height, so the bitmap holds the whole layout.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        rootView.layout(rootView.getLeft(), rootView.getTop(), rootView.getLeft() + rootView.getMeasuredWidth(), rootView.getTop() + rootView.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView
                .getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        rootView.draw(canvas);

        File savedBitmapFile =  saveBitmapToCache(bitmap);

        if(savedBitmapFile != null){

            // The authority must match a FileProvider declared for the app, and getUriForFile
            // throws if the file lies outside that provider's configured paths.
            Uri photoURI = FileProvider.getUriForFile(this, "com.ixdadex.busapp.yeaunglan.fileprovider", savedBitmapFile);
            if(photoURI != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The read grant lets whichever app the user picks open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The MIME type comes from the provider, which for this .png file is an image
                // type.
                intent.setDataAndType(photoURI, getContentResolver().getType(photoURI));
                intent.putExtra(Intent.EXTRA_STREAM, photoURI);

                startActivity(Intent.createChooser(intent, "Choose an app"));
            }

        }

        // Restoring after startActivity is fine, because the bitmap has already been drawn and
        // saved by this point.
        statusMessageTextView.setVisibility(statusMessageVisibility);
        operatorNameTextView.setVisibility(View.GONE);
        serviceAmountWrapper.setVisibility(View.VISIBLE);
        netAmountWrapper.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MainApplication application = (MainApplication) getApplication();
        BookingInfoRep bookingInfoRep = application.getBookingInfo();

        populateBookingDetails(bookingInfoRep);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_booking_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }else if(id == R.id.action_print){

            shareBookingDetails();
            return true;
        }else if (id == android.R.id.home) {

            Intent intent = getIntent();
            if(intent.getBooleanExtra("INTENT_KEY_SHOW_CONFIRMATION", false)){
                finish();
            }else{
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
