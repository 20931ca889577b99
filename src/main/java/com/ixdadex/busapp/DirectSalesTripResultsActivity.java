/*
 * Shows the bookable trips for the route, travel date, ticket count and foreign flag stored in the
 * application's OperatorConfig, and hands a chosen trip on to seat assignment. onCreate sets up
 * the toolbar and a title from intent extras. It also wires the date picker so that a new date
 * replaces the shared OperatorConfig and calls loadTrips again, and then calls loadTrips once
 * itself. loadTrips shows the progress wrapper and runs listBookableOptions through
 * HttpCallAsyncTask; its callback either shows an error in the status layout or passes the list to
 * showTrips. showTrips sorts the trips by departure, turns each into a map of display strings for
 * a SimpleAdapter, and on a tap stores the trip on the application and starts
 * DirectSalesSeatAssignmentActivity.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.content.res.Resources;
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

import okhttp3.Headers;

import com.ixdadex.busapp.async.HttpCallAsyncTask;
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

public class DirectSalesTripResultsActivity extends ActionBarActivity {
    
    /**
     * Reads OperatorConfig when called, not when the activity was created, so the date listener
     * must store its new config before calling this.
     */
    private void loadTrips() {
        final View progressBar = findViewById(R.id.progressBarWrapper);
        progressBar.setVisibility(View.VISIBLE);
        
        MainApplication app = (MainApplication) getApplication();
        OperatorConfig config = app.getOperatorConfig();    
        // Locale.ENGLISH keeps the request date in ASCII digits whatever the device locale,
        // matching the yyyy-MM-dd form sent to the server.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String formattedDate = sdf.format(config.getTravelDate());
        Call<List<BookableOptionRep>> call = app.getWrapperApi().listBookableOptions(
                config.getSourceId(), config.getDestinationId(), formattedDate, config.getTicketCount(), config.isForeign());
        HttpCallAsyncTask<List<BookableOptionRep>> task =
                new HttpCallAsyncTask<List<BookableOptionRep>>(this, call);

        task.setCallback(new HttpCallAsyncTask.HttpCallback<List<BookableOptionRep>>() {
            @Override
            public void onError(Exception e) {
                progressBar.setVisibility(View.GONE);
                ListView listView = (ListView) findViewById(R.id.tripResultsListView);
                // Clearing the adapter removes trips from an earlier date, so the error message is
                // not shown beside stale results.
                listView.setAdapter(null);
                findViewById(R.id.statusMessageLayout).setVisibility(View.VISIBLE);

                TextView statusMessage = (TextView) findViewById(R.id.statusMessage);
                String message = e.getMessage();
                // Any IOException shows a fixed connection message; other exceptions show their
                // own message text, which can be null.
                if (e instanceof IOException) {
                    message = "Internet Connection Error";
                }
                statusMessage.setText(message);
                statusMessage.setTypeface(FontLoader.getTypeface(DirectSalesTripResultsActivity.this, Typeface.NORMAL));
            }

            @Override
            public void onSuccess(List<BookableOptionRep> dataList, Headers headers) {
                progressBar.setVisibility(View.GONE);
                // showTrips runs before the size check, so an empty result still replaces the old
                // list with an empty one before the no-trip message appears.
                showTrips(dataList);
                View statusLayout = findViewById(R.id.statusMessageLayout);
                if (dataList.size() > 0) {
                    statusLayout.setVisibility(View.GONE);
                } else {
                    statusLayout.setVisibility(View.VISIBLE);

                    TextView statusMessage = (TextView) findViewById(R.id.statusMessage);
                    Resources res = getResources();
                    statusMessage.setText(res.getString(R.string.label_no_trip_found));
                    statusMessage.setTypeface(FontLoader.getTypeface(DirectSalesTripResultsActivity.this, Typeface.NORMAL));
                }
            }
        });

        task.execute();
    }
    
    /**
     * Sorts bookableOptions in place; the click listener indexes the same sorted list, so a list
     * position maps straight to its trip.
     */
    private void showTrips(final List<BookableOptionRep> bookableOptions) {
        final MainApplication app = (MainApplication) getApplication();
        final boolean isMyanmar = app.isMyanmarRegion();
        
        Collections.sort(bookableOptions, new Comparator<BookableOptionRep>() {
            @Override
            public int compare(BookableOptionRep lhs, BookableOptionRep rhs) {
                // Ascending by departure time in milliseconds: a trip leaving earlier gives a
                // negative difference and is placed first.
                return (int) (lhs.scheduleRep.departureDateTime.getTime() - rhs.scheduleRep.departureDateTime.getTime());
            }
        });
        
        // The arrival text uses timeDateFormat, which adds month and day; sdf gives the time of
        // day only.
        final DateFormat timeDateFormat = new SimpleDateFormat("h:mm a, MMM d", Locale.ENGLISH);
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
        final DecimalFormat df = new DecimalFormat("###,###");
        
        ArrayList<Map<String, String>> valuePairList = new ArrayList<Map<String, String>>();
        for (BookableOptionRep option : bookableOptions) {
            Map<String, String> map = new HashMap<String, String>();            
            
            String busType = option.busType;
            // The Myanmar bus type is used only in the Myanmar region and only when busTypeMM is
            // non-empty; otherwise the English busType stays.
            if (isMyanmar && option.busTypeMM != null && !option.busTypeMM.isEmpty()) {
                busType = app.toDisplayText(option.busTypeMM);
            }
            String line1 = "";
            Date subRouteDeparture = option.scheduleRep.subRouteDepartureDateTime;
            // The first line and the time labels use subRouteDepartureDateTime; line4 compares it
            // with the trip's own departureDateTime.
            line1 += sdf.format(subRouteDeparture) + " (" + TimeLabels.getTimeOfDayLabel(this, subRouteDeparture) + ") - " + busType;
            map.put("name", line1);
            
            String line2 = TimeLabels.getBusTimeLabel(this, subRouteDeparture) + " | "
                    + "Arrives " + timeDateFormat.format(option.scheduleRep.arrivalDateTime);
            
            String line3 = "";
            if (isMyanmar) {
                line3 = app.toDisplayText(option.routeNameMM);
            } else {
                line3 = option.routeNameEN;
            }
            if (option.busNo != null && !option.busNo.isEmpty()) {
                line3 += "\nBus No# " + option.busNo;
            }
            map.put("departure_descr", line3);
            
            // Takes the text before the first hyphen of line3, then the trip's start time: route
            // "A-B" leaving at 6:00 AM gives "A-6:00 AM". With no hyphen, the whole of line3 is
            // kept, bus number included. When the sub-route leaves at another time, the source
            // name and that time are appended, e.g. "A-6:00 AM, C-8:30 AM".
            String line4 = line3.split("-")[0] + "-" + sdf.format(option.scheduleRep.departureDateTime);
            if (!option.scheduleRep.departureDateTime.equals(subRouteDeparture)) {
                line4 += ", " + (isMyanmar ? app.toDisplayText(option.source.nameMM) : option.source.nameEN)
                             + "-" + sdf.format(subRouteDeparture);
            }
            map.put("source_descr", line4);
            
            // The icon resource id is stored as a string; SimpleAdapter binds a string to an
            // ImageView by parsing it as a resource id.
            map.put("departure_image", String.valueOf(TimeLabels.getTimeOfDayIcon(this, subRouteDeparture)));
            map.put("arrival_descr", line2);                
            
            // Unit price 15000 with 2 tickets gives "15,000 per ticket x 2"; the total shown
            // beside it comes from totalprice and is not computed here.
            String line5 = df.format(option.unitprice.amount) + " per ticket x " + option.numberOfTicket;
            
            // The "###,###" pattern groups thousands and rounds away any fractional part.
            map.put("price_amount", df.format(option.totalprice.amount));
            map.put("per_ticket", line5);
            map.put("price_currency", option.totalprice.currency.toUpperCase());
            
            valuePairList.add(map);
        }
           
        ListView listView = (ListView) findViewById(R.id.tripResultsListView);
        // The key array and the view-id array pair up by index, so their order must stay matched.
        SimpleAdapter listAdapter = new SimpleAdapter(this, valuePairList, R.layout.item_bookable_option,
                new String[]{"name", "source_descr", "departure_descr", "departure_image", "arrival_descr", "price_amount", "per_ticket", "price_currency"},
                new int[]{R.id.listview_item_event_name, R.id.listview_item_event_source_description, 
                R.id.listview_item_event_departure_description, R.id.listview_item_event_departure_image, 
                R.id.listview_item_event_arrival_description, R.id.price_amount, R.id.per_ticket, R.id.price_currency});
        
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View item, int position, long itemId) {
                // Only positions inside the sorted list lead to the seat screen.
                if (position < bookableOptions.size()) {
                    BookableOptionRep bookableOption = bookableOptions.get(position);
                    // The chosen trip is stored on the application as well as passed as id extras
                    // to the next activity.
                    app.setBookableOption(bookableOption);
                    
                    Intent intent = new Intent(DirectSalesTripResultsActivity.this, 
                            DirectSalesSeatAssignmentActivity.class);
                    intent.putExtra("INTENT_TRIP_ID", bookableOption.tripId);
                    intent.putExtra("INTENT_SUBROUTE_ID", bookableOption.subRouteId);
                    intent.putExtra("INTENT_NUMBER_OF_TICKETS", bookableOption.numberOfTicket);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_results);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        String appName = getString(R.string.app_name);
        // Wrapping the name in small tags makes Html.fromHtml render the subtitle smaller than the
        // title.
        String appNameHtml = "<small>" + appName + "</small>";
        toolbar.setSubtitle(Html.fromHtml(appNameHtml));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        
        // A missing extra shows as "null", because string concatenation turns null into that text.
        setTitle(getIntent().getStringExtra("INTENT_KEY_SOURCE_NAME") + " - " + 
                 getIntent().getStringExtra("INTENT_KEY_DESTINATION_NAME"));
        final TextView dateMonthDay = (TextView) findViewById(R.id.dateMonthDay);
        final TextView dateDayName = (TextView) findViewById(R.id.dateDayName);
        final TextView statusMessageTextView = (TextView) findViewById(R.id.statusMessage);
        final MainApplication application = (MainApplication) getApplication();
        final OperatorConfig prevConfig = application.getOperatorConfig();
        Date prevDate = prevConfig.getTravelDate();
        // This Calendar starts at the stored travel date and is shared with DatePickerHelper; the
        // listener below reads the new date back from it.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(prevDate);
        
        DatePickerHelper.setupDatePicker(this, calendar, dateMonthDay, dateDayName, 
        		statusMessageTextView, new DatePickerHelper.OnDateChangedListener() {				
					@Override
					public void onDateChanged() {
						OperatorConfig currentConfig = application.getOperatorConfig();
						// Builds a new OperatorConfig that copies every other field and changes
						// only the date, then stores it on the application for loadTrips to read.
						OperatorConfig newConfig = new OperatorConfig(currentConfig.getSourceId(), currentConfig.getDestinationId(),
								calendar.getTime(), currentConfig.getTicketCount(), currentConfig.isForeign());
						application.setOperatorConfig(newConfig);
						loadTrips();
					}
				}
        );
        
        // The first load uses the stored date; later loads come from the date listener.
        loadTrips();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, Up included, is left to the superclass.
        return super.onOptionsItemSelected(item);
    }

   
}
