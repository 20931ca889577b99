/*
 * Shows a trip search form: it loads the list of locations from the booking API, then lets the
 * user pick a source, destination, date, seat count and traveller type before starting a trip
 * search. onCreate shows a progress layout and starts the location request, and the success
 * callback hands the list to onLocationsLoaded, which builds the real form and attaches every
 * listener. The picker methods only report choices through small listener interfaces; the activity
 * fields hold the current selection. The search button copies those fields into an OperatorConfig
 * kept on the application object, where later screens read it, and then opens the results screen.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixdadex.busapp.data.OperatorConfig;
import com.ixdadex.busapp.data.SavedLogin;
import com.ixdadex.busapp.async.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.display.FontLoader;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.widgets.ChoiceDialog;
import com.ixdadex.busapp.widgets.DatePickerHelper;
import com.ixdadex.busapp.yeaunglan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class SearchTripActivity extends ActionBarActivity {
    /**
     * Both locations are objects taken from the loaded list, so the source picker can match them
     * with a reference comparison.
     */
    private LocationRep sourceLocation, destinationLocation;
    private Calendar travelDate;
    /**
     * Starts at one and is changed only through the seat picker, which offers counts from 1 to 9.
     */
    private int seatCount = 1;
    private boolean foreignTraveller = false;

    /**
     * Maps each location by its id so a stored location id can be resolved; if two entries share
     * an id, the later one wins.
     */
    private Map<String, LocationRep> indexById(List<LocationRep> locations) {
        Map<String, LocationRep> map = new HashMap<>();
        for(LocationRep location : locations) {
            map.put(location.id, location);
        }
        return map;
    }

    /**
     * Chooses the name to show and to sort by: the Myanmar name when the application reports the
     * Myanmar region, otherwise the English name.
     */
    private final String localizedName(LocationRep locationRep) {
        boolean myanmarRegion = ((MainApplication) getApplication()).isMyanmarRegion();
        if (myanmarRegion) {
            return locationRep.nameMM;
        } else {
            return locationRep.nameEN;
        }
    }

    /**
     * Runs once the location list arrives, replacing the progress layout with the search form; it
     * keeps the list instance passed in and both pickers read from it later.
     */
    private void onLocationsLoaded(final List<LocationRep> locations) {
        MainApplication mainApplication = (MainApplication) getApplication();
        // Converts each Myanmar name to display text in place before anything else uses it, so
        // both sorting and every label see the converted form.
        for (LocationRep rep : locations) {
            rep.nameMM = mainApplication.toDisplayText(rep.nameMM);
        }
        Map<String, LocationRep> locationsById = indexById(locations);

        SavedLogin savedLogin = mainApplication.getLastLoggedInUser();
        // Defaults are picked from the list in server order, because the sort below has not run
        // yet; for example, with a stored source equal to the first entry, the destination becomes
        // the second entry.
        if (savedLogin.hasDefaultSourceLocation()) {
            sourceLocation = locationsById.get(savedLogin.getLocationId());
            if (sourceLocation != null) {
                LocationRep defaultDestination = locations.get(0);
                if (defaultDestination.id.equals(sourceLocation.id)) {
                    destinationLocation = locations.get(1);
                } else {
                    destinationLocation = defaultDestination;
                }
            }
        }

        // Falls back to the first two entries when there is no stored source location or its id is
        // not in the list.
        if (sourceLocation == null || destinationLocation == null) {
            sourceLocation = locations.get(0);
            destinationLocation = locations.get(1);
        }

        // Sorts by the displayed name, so the pickers list locations alphabetically in the current
        // region's language.
        Collections.sort(locations, new Comparator<LocationRep>() {
            @Override
            public int compare(LocationRep lhs, LocationRep rhs) {
                return localizedName(lhs).compareTo(localizedName(rhs));
            }
        });
        // Replacing the content view discards the progress layout's toolbar, so the new toolbar is
        // found and registered as the action bar again.
        setContentView(R.layout.activity_search_trip);

        Toolbar topToolBar = (Toolbar) findViewById(R.id.app_bar);
        topToolBar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(topToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
        dateLabel.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
        dateLabel.setText(getResources().getString(R.string.label_departing_date));

        TextView seatsLabel = (TextView) findViewById(R.id.seatsLabel);
        seatsLabel.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
        seatsLabel.setText(getResources().getString(R.string.label_number_of_seats));

        TextView seatUnitLabel = (TextView) findViewById(R.id.seatUnitLabel);
        seatUnitLabel.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
        seatUnitLabel.setText(getResources().getString(R.string.label_seat_unit));

        final View sourceBoard = findViewById(R.id.sourceBoard);
        final View destinationBoard = findViewById(R.id.destinationBoard);

        final TextView sourceName = (TextView) findViewById(R.id.sourceName);
        sourceName.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
        final TextView destinationName = (TextView) findViewById(R.id.destinationName);
        destinationName.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));

        sourceName.setText(localizedName(sourceLocation));
        destinationName.setText(localizedName(destinationLocation));

        // When isZawgyiLocale is true, both location names get no extra line spacing and a
        // multiplier of one.
        if(mainApplication.isZawgyiLocale()) {
            sourceName.setLineSpacing(1.0f, 1.0f);
            destinationName.setLineSpacing(1.0f, 1.0f);
        }

        sourceBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captured before the picker opens so the swap below can restore it.
                final LocationRep previousSource = sourceLocation;
                // The picker gets a copy holding every location, so the current destination can
                // also be chosen as the source.
                List<LocationRep> sourceChoices = new ArrayList<>();
                sourceChoices.addAll(locations);
                showLocationPicker("Travelling From", sourceChoices, new LocationListener() {
                    @Override
                    public void onLocationSelected(LocationRep selected) {
                        sourceLocation = selected;
                        sourceName.setText(localizedName(sourceLocation));
                        // Picking the current destination as source swaps in the previous source
                        if (sourceLocation == destinationLocation) {
                            destinationLocation = previousSource;
                            destinationName.setText(localizedName(destinationLocation));
                        }
                    }
                });
            }
        });

        destinationBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The destination choices leave out the first entry equal to the current source,
                // so the same place cannot be picked at both ends.
                List<LocationRep> destinationChoices = new ArrayList<>();
                destinationChoices.addAll(locations);
                destinationChoices.remove(sourceLocation);
                showLocationPicker("Travelling To", destinationChoices, new LocationListener() {
                    @Override
                    public void onLocationSelected(LocationRep selected) {
                        destinationLocation = selected;
                        destinationName.setText(localizedName(destinationLocation));
                    }
                });
            }
        });

        final TextView dateMonthDayView = (TextView) findViewById(R.id.dateMonthDay);
        final TextView dateDayNameView = (TextView) findViewById(R.id.dateDayName);

        // Starts at the current date and time; the helper gets this same Calendar object, and the
        // search button reads it at click time, so any change the helper makes to it is included
        // in the search.
        travelDate = Calendar.getInstance();

        DatePickerHelper.setupDatePicker(this, travelDate,
                dateMonthDayView, dateDayNameView,
                null,
                new DatePickerHelper.OnDateChangedListener() {
                    @Override
                    public void onDateChanged() {

                    }
                });

        final TextView numberOfSeats = (TextView) findViewById(R.id.numberOfSeats);
        numberOfSeats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSeatPicker(new SeatCountListener() {
                    @Override
                    public void onSeatCountSelected(int count) {
                        seatCount = count;
                        // Concatenating with an empty string turns the int into text, because
                        // setText with an int would be treated as a resource id.
                        numberOfSeats.setText("" + seatCount);
                    }
                });
            }
        });

        final TextView travellerTypeView = (TextView) findViewById(R.id.travellerType);
        travellerTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTravellerTypePicker(new TravellerTypeListener() {
                    @Override
                    public void onTravellerTypeSelected(boolean isForeign) {
                        foreignTraveller = isForeign;
                        if(foreignTraveller) {
                            travellerTypeView.setText(getResources().getString(R.string.label_traveller_foreigner));
                        } else {
                            travellerTypeView.setText(getResources().getString(R.string.label_traveller_national));
                        }
                    }
                });
            }
        });

        Button searchButton = (Button) findViewById(R.id.searchButton);
        searchButton.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
        searchButton.setText(getResources().getString(R.string.label_search_now));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the full search on the application object; the seat assignment screen
                // later reads its foreign flag from there.
                OperatorConfig operatorConfig = new OperatorConfig(sourceLocation.id,
                        destinationLocation.id, travelDate.getTime(), seatCount, foreignTraveller);
                MainApplication mainApp = (MainApplication) getApplication();
                mainApp.setOperatorConfig(operatorConfig);

                Intent searchIntent = new Intent(mainApp, TripResultsActivity.class);
                // The results screen always gets the English names, whatever the region setting.
                searchIntent.putExtra("INTENT_KEY_SOURCE_NAME", sourceLocation.nameEN);
                searchIntent.putExtra("INTENT_KEY_DESTINATION_NAME", destinationLocation.nameEN);
                startActivity(searchIntent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows a progress layout until the locations arrive; onLocationsLoaded swaps in the real
        // form.
        setContentView(R.layout.activity_progress);
        Toolbar topToolBar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(topToolBar);

        MainApplication mainApplication = (MainApplication) getApplication();
        Call<List<LocationRep>> listCall = mainApplication.getBookingApi().listLocations();
        AuthHttpCallAsyncTask<List<LocationRep>> task = new AuthHttpCallAsyncTask<>(this, mainApplication, listCall);
        // A successful response builds the form; onSuccess is the only part the activity supplies
        // itself.
        task.setCallback(new AuthHttpCallAsyncTask.AuthDialogCallback<List<LocationRep>>(this) {
            @Override
            public void onSuccess(List<LocationRep> result) {
                onLocationsLoaded(result);
            }
        });
        task.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Clears the stored token, opens the login screen and finishes this activity so Back does
        // not come back to it.
        if (id == R.id.action_logout) {
            MainApplication mainApplication = (MainApplication) getApplication();
            mainApplication.clearAuthToken();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        }

        if (id == R.id.action_change_password) {
            Intent passwordIntent = new Intent(this, ChangePasswordActivity.class);
            startActivity(passwordIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the location chosen in showLocationPicker; it is not called when the dialog is
     * cancelled.
     */
    interface LocationListener {
        void onLocationSelected(LocationRep selected);
    }

    interface TravellerTypeListener {
        void onTravellerTypeSelected(boolean isForeign);
    }

    interface SeatCountListener {
        void onSeatCountSelected(int count);
    }

    /**
     * Offers the fixed counts 1 through 9 and passes the chosen number back as an int.
     */
    private void showSeatPicker(final SeatCountListener seatCountListener) {
        ChoiceDialog choiceDialog = new ChoiceDialog(this, "How many seats?");
        List<String> optionList = new ArrayList<>();
        optionList.add("1");
        optionList.add("2");
        optionList.add("3");
        optionList.add("4");
        optionList.add("5");
        optionList.add("6");
        optionList.add("7");
        optionList.add("8");
        optionList.add("9");
        // The label text is parsed back into the count; cancelling does nothing, so the previous
        // count stays.
        choiceDialog.showItems(optionList.toArray(new String[optionList.size()]), new ChoiceDialog.ChoiceListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onSelected(String item, String id) {
                seatCountListener.onSeatCountSelected(Integer.parseInt(item));
            }
        });
    }


    /**
     * Lists the foreigner option first and the national option second; the click handler depends
     * on that order.
     */
    private void showTravellerTypePicker(final TravellerTypeListener travellerTypeListener) {
        List<String> travellerTypeList = new ArrayList<>();
        travellerTypeList.add(getResources().getString(R.string.label_traveller_foreigner));
        travellerTypeList.add(getResources().getString(R.string.label_traveller_national));
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Select Traveller Type");
        // Each row uses the same bold custom font as the labels instead of the theme font.
        ListAdapter listAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.select_dialog_item, android.R.id.text1,
                travellerTypeList.toArray(new String[0])) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTypeface(FontLoader.getTypeface(getContext(), Typeface.BOLD));
                return view;
            }
        };

        alertDialog.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The first entry is the foreigner option
                travellerTypeListener.onTravellerTypeSelected(which == 0);
            }
        });
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.show();
    }

    /**
     * Shows the given locations by localized name; the clicked position indexes the same list, so
     * names and objects stay matched only while the list is not changed during the dialog.
     */
    private void showLocationPicker(String title, final List<LocationRep> locations, final LocationListener locationListener) {
        List<String> locationNames = new ArrayList<>();
        for(LocationRep location : locations) {
            locationNames.add(localizedName(location));
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        ListAdapter listAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.select_dialog_item, android.R.id.text1,
                locationNames.toArray(new String[0])) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTypeface(FontLoader.getTypeface(getContext(), Typeface.NORMAL));
                return view;
            }
        };

        alertDialog.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LocationRep selected = locations.get(which);
                locationListener.onLocationSelected(selected);
            }
        });
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.show();
    }

}
