/*
 * Lists bookable trips for the source, destination and travel date held in the application's
 * operator config, and passes the tapped trip on to seat selection. onCreate sets up a date picker
 * on a Calendar seeded from the config; when the date changes, the config is replaced with a copy
 * carrying the new date and loadTripResults runs again. loadTripResults sends the search through
 * AuthHttpCallAsyncTask and either hands the results to showTrips or shows a status message.
 * showTrips sorts the trips by departure, turns each one into a map of strings that SimpleAdapter
 * binds to the row layout, and on a tap stores the trip on the application before starting
 * SeatAssignmentActivity.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixdadex.busapp.async.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.data.OperatorConfig;
import com.ixdadex.busapp.display.FontLoader;
import com.ixdadex.busapp.display.TimeLabels;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.widgets.DatePickerHelper;
import com.ixdadex.busapp.yeaunglan.R;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;

public class TripResultsActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_results);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" +getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title reads "source - destination", built from the two name extras in the intent.
        this.setTitle(getIntent().getStringExtra("INTENT_KEY_SOURCE_NAME")
                + " - " + getIntent().getStringExtra("INTENT_KEY_DESTINATION_NAME"));

        final TextView dateMonthDayTextView = (TextView) findViewById(R.id.dateMonthDay);
        final TextView dateDayNameTextView = (TextView) findViewById(R.id.dateDayName);
        final TextView statusMessageTextView = (TextView) findViewById(R.id.statusMessage);
        final MainApplication application = (MainApplication) this.getApplication();
        final Date travelDate = application.getOperatorConfig().getTravelDate();
        // This one Calendar is handed to DatePickerHelper and read again in the listener, so the
        // new date comes from calendar.getTime() rather than from a listener argument.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(travelDate);

        DatePickerHelper.setupDatePicker(this, calendar,
                dateMonthDayTextView, dateDayNameTextView,
                statusMessageTextView, new DatePickerHelper.OnDateChangedListener() {
                    @Override
                    public void onDateChanged() {
                        OperatorConfig oldConfig = application.getOperatorConfig();
                        // OperatorConfig is rebuilt rather than changed: source, destination,
                        // ticket count and foreign flag are copied and only the date is replaced.
                        // loadTripResults reads the config from the application, so it has to be
                        // set before the reload.
                        OperatorConfig updatedConfig = new OperatorConfig(
                                oldConfig.getSourceId(), oldConfig.getDestinationId(),
                                calendar.getTime(),
                                oldConfig.getTicketCount(), oldConfig.isForeign());
                        application.setOperatorConfig(updatedConfig);
                        loadTripResults();
                    }
                });
        // First load, for the date already in the config.
        loadTripResults();
    }

    private void loadTripResults(){

        // Shown on every load, including after a date change, and hidden again in both callbacks.
        final View progressBar = findViewById(R.id.progressBarWrapper);
        progressBar.setVisibility(View.VISIBLE);

        MainApplication application = (MainApplication) this.getApplication();
        OperatorConfig operatorConfig = application.getOperatorConfig();
        Date travelDate = operatorConfig.getTravelDate();
        // The date sent to the API uses the fixed pattern yyyy-MM-dd with an English locale, so
        // the string does not depend on the device's locale settings.
        SimpleDateFormat dateFormat =
                new SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.ENGLISH);
        String travelDateStr = dateFormat.format(travelDate);
        Call<List<BookableOptionRep>> bookableOptionsCall  = application.getBookingApi().listBookableOptions(
                operatorConfig.getSourceId(), operatorConfig.getDestinationId(), travelDateStr,
                operatorConfig.getTicketCount(), operatorConfig.isForeign());

        AuthHttpCallAsyncTask<List<BookableOptionRep>> httpCallAsyncTask =
                new AuthHttpCallAsyncTask<List<BookableOptionRep>>(this,application, bookableOptionsCall );
        httpCallAsyncTask.setCallback(new AuthHttpCallAsyncTask.AuthCallback<List<BookableOptionRep>>() {
            @Override
            public void onSuccess(List<BookableOptionRep> response) {
                progressBar.setVisibility(View.GONE);
                showTrips(response);
                View statusMessageLayout= TripResultsActivity.this.findViewById(R.id.statusMessageLayout);
                // For an empty list the no-trip message is shown instead; showTrips has already
                // run and set an empty adapter, which clears results from an earlier date.
                if(response.size()>0){
                    statusMessageLayout.setVisibility(View.GONE);
                }else{
                    statusMessageLayout.setVisibility(View.VISIBLE);
                    TextView statusMessageTextView = (TextView) TripResultsActivity.this.findViewById(R.id.statusMessage);
                    statusMessageTextView.setText(getResources().
                            getString(R.string.label_no_trip_found));
                    statusMessageTextView.setTypeface(FontLoader.getTypeface(TripResultsActivity.this, Typeface.NORMAL));
                }
            }

            @Override
            public void onError(Exception e) {
                progressBar.setVisibility(View.GONE);
                ListView lv = (ListView) TripResultsActivity.this.findViewById(R.id.tripResultsListView);
                // Clears the list so trips from a previous date are not left showing beside the
                // error.
                lv.setAdapter(null);
                View statusMessageLayout= TripResultsActivity.this.findViewById(R.id.statusMessageLayout);
                statusMessageLayout.setVisibility(View.VISIBLE);
                TextView statusMessageTextView = (TextView) TripResultsActivity.this.findViewById(R.id.statusMessage);
                String errMsg = e.getMessage();
                // Any IOException shows a fixed connection message in place of the exception text;
                // every other error shows getMessage unchanged.
                if(e instanceof IOException){
                    errMsg = "Internet Connection Error";
                }
                statusMessageTextView.setText(errMsg);
                statusMessageTextView.setTypeface(FontLoader.getTypeface(TripResultsActivity.this, Typeface.NORMAL));
            }
        });
        httpCallAsyncTask.execute();
    }

    private void showTrips(final List<BookableOptionRep> responseTrips) {
        final MainApplication application = (MainApplication) getApplication();

        final boolean isMyanmar = application.isMyanmarRegion();
        // Sorts the response list in place by main departure time, earliest first; the click
        // handler indexes this same list, so row positions match the sorted order.
        Collections.sort(responseTrips, new Comparator<BookableOptionRep>() {
            @Override
            public int compare(BookableOptionRep o1, BookableOptionRep o2) {
                return (int) (o1.scheduleRep.departureDateTime.getTime() - o2.scheduleRep.departureDateTime.getTime());
            }
        });

        DateFormat arrivalFormat = new SimpleDateFormat("h:mm a, MMM d", Locale.ENGLISH);
        DateFormat departureFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        DecimalFormat formatter = new DecimalFormat("###,###");
        List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
        for (BookableOptionRep t : responseTrips) {

            Map<String, Object> item= new HashMap<String, Object>();

            // In the Myanmar region the Myanmar bus type, passed through toDisplayText, is used
            // when it is non-empty; otherwise the English busType stays.
            String busType = t.busType;
            if (isMyanmar && t.busTypeMM != null &&
                    !t.busTypeMM.isEmpty()) {
                busType = application.toDisplayText(t.busTypeMM);
            }
            // The sub-route departure time drives the row title, the time-of-day label and the
            // icon; the schedule's main departureDateTime appears only in the source line.
            Date departureTime = t.scheduleRep.subRouteDepartureDateTime;
            String departureTimeStr = departureFormat.format(departureTime) +
                    " ("+ TimeLabels.getTimeOfDayLabel(this, departureTime) +") - " + busType;
            item.put( "name", departureTimeStr);
            // Arrival is formatted with month and day as well as time, unlike departure, which
            // shows the time only.
            String description = TimeLabels.getBusTimeLabel(this,departureTime) + " | Arrives " + arrivalFormat.format(t.scheduleRep.arrivalDateTime) ;
            String routeDescription = t.routeNameEN;
            // In the Myanmar region the route name is always the MM one through toDisplayText,
            // with no fallback to English as the bus type has.
            if(isMyanmar){
                routeDescription = application.toDisplayText(t.routeNameMM);
            }

            if(t.busNo!= null && !t.busNo.isEmpty()){
                routeDescription+="\nBus No# "+t.busNo;
            }
            item.put("departure_descr", routeDescription);

            // Takes the route text before the first "-" and adds the main departure time; e.g.
            // route "A-B" leaving at 8:00 PM gives "A-8:00 PM". When the sub-route departs at a
            // different time, the source name and that time are appended, e.g. ", C-9:30 PM".
            String sourceDescription = routeDescription.split("-")[0]+"-"+departureFormat.format(t.scheduleRep.departureDateTime);
            if(!t.scheduleRep.departureDateTime.equals(departureTime)){
                sourceDescription+=", "+(isMyanmar ? application.toDisplayText(t.source.nameMM) : t.source.nameEN)+"-"+ departureFormat.format(departureTime);
            }
            item.put("source_descr",sourceDescription);
            int iconResourceId = TimeLabels.getTimeOfDayIcon(this, departureTime);
            // SimpleAdapter treats a string bound to an ImageView as an image resource id when it
            // parses as a number, so the drawable id is stored as a string.
            String iconId = String.valueOf(iconResourceId);
            item.put("departure_image",iconId);
            item.put("arrival_descr", description);
            // Per-ticket line such as "15,000 per ticket x 2" for a unit price of 15000 and two
            // tickets; the main price shows the total amount grouped the same way.
            String totalPerTicket = formatter.format(t.unitprice.amount) + " per ticket x " + t.numberOfTicket;
            item.put("price_amount", formatter.format(t.totalprice.amount));
            item.put("per_ticket", totalPerTicket);

            // The currency code is upper-cased for display.
            item.put("price_currency", t.totalprice.currency.toUpperCase());

            listData.add(item);
        }

        ListView trips = (ListView) findViewById(R.id.tripResultsListView);
        // The key and view-id arrays are parallel: each map key is bound to the view at the same
        // index in item_bookable_option.
        SimpleAdapter simpleAdapter =
                new SimpleAdapter(this, listData, R.layout.item_bookable_option,
                        new String[]{"name","source_descr", "departure_descr","departure_image", "arrival_descr", "price_amount", "per_ticket",  "price_currency"}, new int[]{R.id.listview_item_event_name, R.id.listview_item_event_source_description, R.id.listview_item_event_departure_description,R.id.listview_item_event_departure_image, R.id.listview_item_event_arrival_description, R.id.price_amount,R.id.per_ticket,  R.id.price_currency});
        trips.setAdapter(simpleAdapter);
        trips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Ignores any position outside the trip list.
                if(position < responseTrips.size()) {
                    BookableOptionRep bookableOptionRep = responseTrips.get(position);

                    // The chosen trip is kept on the application because TravellerInfoActivity
                    // later reads it through getBookableOption for its summary; the trip id,
                    // sub-route id and ticket count also go as extras to seat assignment.
                    application.setBookableOption(bookableOptionRep);

                    Intent intent = new Intent(TripResultsActivity.this, SeatAssignmentActivity.class);
                    intent.putExtra("INTENT_TRIP_ID", bookableOptionRep.tripId);
                    intent.putExtra("INTENT_SUBROUTE_ID", bookableOptionRep.subRouteId);
                    intent.putExtra("INTENT_NUMBER_OF_TICKETS", bookableOptionRep.numberOfTicket);
                    startActivity(intent);
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing is handled here; every item, including Up, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
