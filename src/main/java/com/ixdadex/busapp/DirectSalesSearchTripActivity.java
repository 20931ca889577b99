/*
 * Trip search form for direct sales. It first shows a progress layout while HttpCallAsyncTask
 * fetches the location list from the wrapper API, and only on success does onLocationsLoaded swap
 * in the search layout and wire up its controls. The from and to locations, travel date, seat
 * count and traveller type live in fields that the picker dialogs update through small listener
 * interfaces. The search button packs those fields into an OperatorConfig stored on the
 * application and opens DirectSalesTripResultsActivity with the English location names. An
 * authentication failure while loading clears the direct-sales token and sends the user to
 * LoginActivity; any other error shows a dialog that closes this activity.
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
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Headers;

import com.ixdadex.busapp.async.AuthenticationFailedException;
import com.ixdadex.busapp.async.HttpCallAsyncTask;
import com.ixdadex.busapp.data.OperatorConfig;
import com.ixdadex.busapp.rest.models.LocationRep;
import com.ixdadex.busapp.display.FontLoader;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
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

public class DirectSalesSearchTripActivity extends ActionBarActivity {

    /**
     * Both ends stay null until the locations load, then default to the first two entries of the
     * server list. The search button reads their id fields, and the swap logic compares them by
     * reference.
     */
    private LocationRep sourceLocation;
    private LocationRep destinationLocation;
    private Calendar travelDate;
    /**
     * Starts at 1 and afterwards only changes through pickSeatCount, which limits it to 1 through
     * 9.
     */
    private int seatCount = 1;
    /**
     * false means a national traveller; it is set from pickTravellerType and passed to
     * OperatorConfig.
     */
    private boolean foreignerTraveller = false;

    /**
     * Callbacks the picker dialogs use to hand the chosen value back to onLocationsLoaded, which
     * updates the fields and labels.
     */
    interface LocationListener {
        public void onLocationSelected(LocationRep location);
    }

    interface TravellerTypeListener {
        public void onTravellerTypeSelected(boolean foreigner);
    }

    /**
     * Chooses the Myanmar or English name using the application's region flag. The same label
     * drives the picker rows, the board text and the sort order, so changing it also changes how
     * locations are sorted.
     */
    private final String getLocationLabel(LocationRep location) {
        boolean isMyanmarRegion = ((MainApplication) getApplication()).isMyanmarRegion();
        if (isMyanmarRegion) {
            return location.nameMM;
        } else {
            return location.nameEN;
        }

    }

    /**
     * Keyed by location id; if two locations share an id, the later one in the list replaces the
     * earlier.
     */
    private Map<String, LocationRep> buildLocationMap(List<LocationRep> locationsList) {
        Map<String,LocationRep> map = new HashMap<>();
        for (LocationRep location : locationsList)
        {
            map.put(location.id, location);
        }

        return map;
    }

    interface SeatCountListener {
        public void onSeatsSelected(int selectedSeats);
    }

    /**
     * Offers the fixed choices "1" through "9" and parses the chosen label back to an int, so the
     * listener always receives a value from 1 to 9. Cancelling does not call the listener, so
     * seatCount keeps its previous value.
     */
    private void pickSeatCount(final SeatCountListener listener) {
        final ChoiceDialog choiceDialog = new ChoiceDialog(this, "How many seats?");
        final List<String> itemsList = new ArrayList<>();
        itemsList.add("1");
        itemsList.add("2");
        itemsList.add("3");
        itemsList.add("4");
        itemsList.add("5");
        itemsList.add("6");
        itemsList.add("7");
        itemsList.add("8");
        itemsList.add("9");

        choiceDialog.showItems(itemsList.toArray(new String[itemsList.size()]), new ChoiceDialog.ChoiceListener() {
            @Override
            public void onSelected(String text, String key) {
                // The displayed text is what gets parsed; the key argument is not used.
                final int selectedSeats = Integer.parseInt(text);

                listener.onSeatsSelected(selectedSeats);
            }

            @Override
            public void onCancel() {
                // No need to implement
            }
        });
    }

    /**
     * The foreigner label is item 0 and the national label item 1, so option == 0 becomes true
     * below. Reordering the two items would invert the result.
     */
    private void pickTravellerType(final TravellerTypeListener listener) {
        final List<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.label_traveller_foreigner));
        items.add(getResources().getString(R.string.label_traveller_national));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Traveller Type");

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.select_dialog_item, android.R.id.text1,
                items.toArray(new String[0])) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView text1 = (TextView) view.findViewById(android.R.id.text1);

                // Each row is re-styled with the app's bold typeface after the default adapter has
                // built it.
                text1.setTypeface(FontLoader.getTypeface(getContext(), Typeface.BOLD));
                return view;
            }
        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option) {

                listener.onTravellerTypeSelected((option == 0));
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * The labels are built in the same order as locationsList, so the clicked index maps straight
     * back to a LocationRep through get(option). Callers pass a fresh copy of the list.
     */
    private void showLocationPicker(String title, final List<LocationRep> locationsList, final LocationListener listener) {
        final List<String> items = new ArrayList<>();
        for (LocationRep location : locationsList) {
            items.add(getLocationLabel(location));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        ArrayAdapter<CharSequence> itemsAdapter =new ArrayAdapter<CharSequence>(this, android.R.layout.select_dialog_item, android.R.id.text1,
                items.toArray(new String[0])) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                text1.setTypeface(FontLoader.getTypeface(getContext(), Typeface.NORMAL));
                return view;
            }
        };

        builder.setAdapter(itemsAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option) {
                LocationRep selectedLocation = locationsList.get(option);
                listener.onLocationSelected(selectedLocation);
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress layout is a placeholder; onLocationsLoaded replaces it with the search form
        // once the list arrives.
        setContentView(R.layout.activity_progress);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        final MainApplication application = (MainApplication)getApplication();

        final Call<List<LocationRep>> serviceCall = application.getWrapperApi().listLocations();

        final HttpCallAsyncTask<List<LocationRep>> task = new HttpCallAsyncTask<>(this, serviceCall);
        task.setCallback(new HttpCallAsyncTask.HttpCallback<List<LocationRep>>() {
            @Override
            public void onSuccess(List<LocationRep> result, Headers headers) {
                DirectSalesSearchTripActivity.this.onLocationsLoaded(result);
            }

            @Override
            public void onError(Exception exception) {
                // AuthenticationFailedException means the direct-sales token was rejected. The
                // token is cleared so the login screen starts fresh, then this activity closes and
                // LoginActivity opens.
                if (exception instanceof AuthenticationFailedException) {
                    application.clearDirectSalesAuthToken();

                    Toast.makeText(DirectSalesSearchTripActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();

                    DirectSalesSearchTripActivity.this.finish();

                    startActivity(new Intent(DirectSalesSearchTripActivity.this, LoginActivity.class));
                } else {
                    AlertDialogHelper.showMessageWithListener(DirectSalesSearchTripActivity.this, "Error",
                            exception.getMessage(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When user selects OK, we will just close this activity and
                            // allow user to return to previous activity.
                            DirectSalesSearchTripActivity.this.finish();
                        }
                    });
                }
            }
        });
        task.execute();
    }

    /**
     * Converts every Myanmar name in place with toDisplayText before any label is built, so the
     * pickers, the sort order and the boards all use the converted text. The LocationRep objects
     * in the list are modified, not copied.
     */
    private void onLocationsLoaded(final List<LocationRep> locationsList) {
        final MainApplication application = (MainApplication)getApplication();

        for (LocationRep location : locationsList) {
            location.nameMM = application.toDisplayText(location.nameMM);
        }

        final Map<String,LocationRep> locationsMap = buildLocationMap(locationsList);

        // Defaults are taken before sorting, so they are the server's first two entries. get(1)
        // requires at least two locations in the list.
        if (sourceLocation == null || destinationLocation == null) {
            sourceLocation = locationsList.get(0);
            destinationLocation = locationsList.get(1);
        }

        // Sorts by the displayed label using String.compareTo, which compares character codes and
        // is case-sensitive. The same sorted list feeds both pickers.
        Collections.sort(locationsList, new Comparator<LocationRep>() {
            @Override
            public int compare(LocationRep first, LocationRep second) {
                return getLocationLabel(first).compareTo(getLocationLabel(second));
            }
        });

        // Replaces the progress layout. The toolbar has to be found and set again because the new
        // layout has its own app_bar.
        setContentView(R.layout.activity_search_trip);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        // The app name is shown as a smaller subtitle through HTML small tags.
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
        dateLabel.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
        dateLabel.setText(getResources().getString(R.string.label_departing_date));

        final TextView seatsLabel = (TextView) findViewById(R.id.seatsLabel);
        seatsLabel.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
        seatsLabel.setText(getResources().getString(R.string.label_number_of_seats));

        final TextView seatUnitLabel = (TextView) findViewById(R.id.seatUnitLabel);
        seatUnitLabel.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
        seatUnitLabel.setText(getResources().getString(R.string.label_seat_unit));

        final View sourceBoard = findViewById(R.id.sourceBoard);
        final View destinationBoard = findViewById(R.id.destinationBoard);
        final TextView sourceName = (TextView) findViewById(R.id.sourceName);
        sourceName.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
        final TextView destinationName = (TextView) findViewById(R.id.destinationName);
        destinationName.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));

        sourceName.setText(getLocationLabel(sourceLocation));
        destinationName.setText(getLocationLabel(destinationLocation));

        // For the Zawgyi locale, both names are set to a multiplier of 1 with 1 of extra spacing.
        if (application.isZawgyiLocale()) {
            sourceName.setLineSpacing(1.0f, 1.0f);
            destinationName.setLineSpacing(1.0f, 1.0f);
        }

        sourceBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The previous source is captured before the dialog opens so a clash can be
                // resolved by swapping. For example, with A to B, choosing B as the source gives B
                // to A.
                final LocationRep previousSourceLocation = sourceLocation;

                final List<LocationRep> locations = new ArrayList<LocationRep>();
                locations.addAll(locationsList);
                showLocationPicker("Travelling From", locations, new LocationListener() {
                    @Override
                    public void onLocationSelected(LocationRep location) {
                        sourceLocation = location;
                        sourceName.setText(getLocationLabel(location));

                        // Swap in the previous source when both ends would be the same
                        if (sourceLocation == destinationLocation) {
                            destinationLocation = previousSourceLocation;
                            destinationName.setText(getLocationLabel(destinationLocation));
                        }
                    }
                });
            }
        });

        destinationBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final List<LocationRep> locations = new ArrayList<LocationRep>();
                locations.addAll(locationsList);
                // The current source is removed from the destination choices, so the same location
                // cannot be picked for both ends from this board.
                locations.remove(sourceLocation);
                showLocationPicker("Travelling To", locations, new LocationListener() {
                    @Override
                    public void onLocationSelected(LocationRep location) {
                        destinationLocation = location;
                        destinationName.setText(getLocationLabel(location));
                    }
                });
            }
        });

        final TextView dateMonthDay = (TextView) findViewById(R.id.dateMonthDay);
        final TextView dateDayName = (TextView) findViewById(R.id.dateDayName);
        // travelDate starts as the current date and time and is handed to DatePickerHelper
        // together with the two date labels. The change listener is empty, so the search reads
        // travelDate directly when the button is pressed.
        travelDate = Calendar.getInstance();
        DatePickerHelper.setupDatePicker(this, travelDate, dateMonthDay, dateDayName, null,
                new DatePickerHelper.OnDateChangedListener() {
                    @Override
                    public void onDateChanged() {

                    }
                });

        final TextView numberOfSeats = (TextView) findViewById(R.id.numberOfSeats);
        numberOfSeats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickSeatCount(new SeatCountListener() {
                    @Override
                    public void onSeatsSelected(int selectedSeats) {
                        seatCount = selectedSeats;
                        // The label is updated to match the new seatCount; "" + int turns the
                        // number into its text.
                        numberOfSeats.setText("" + selectedSeats);
                    }
                });
            }
        });

        final TextView travellerType = (TextView) findViewById(R.id.travellerType);
        travellerType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickTravellerType(new TravellerTypeListener() {
                    @Override
                    public void onTravellerTypeSelected(boolean foreigner) {
                        foreignerTraveller = foreigner;

                        if (foreigner) {
                            travellerType.setText(getResources().getString(R.string.label_traveller_foreigner));
                        } else {
                            travellerType.setText(getResources().getString(R.string.label_traveller_national));
                        }

                    }
                });
            }
        });

        final Button searchButton = (Button) findViewById(R.id.searchButton);
        searchButton.setTypeface(FontLoader.getTypeface(this, Typeface.BOLD));
        searchButton.setText(getResources().getString(R.string.label_search_now));

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Built at click time from the location ids and the current field values, so the
                // latest picks are always used.
                final OperatorConfig operatorConfig = new OperatorConfig(
                        sourceLocation.id, destinationLocation.id, travelDate.getTime(),
                        seatCount, foreignerTraveller
                );

                // The search parameters travel through the application object, not the intent;
                // only the two English names go as extras.
                application.setOperatorConfig(operatorConfig);

                final Intent intent = new Intent(application, DirectSalesTripResultsActivity.class);
                intent.putExtra("INTENT_KEY_SOURCE_NAME", sourceLocation.nameEN);
                intent.putExtra("INTENT_KEY_DESTINATION_NAME", destinationLocation.nameEN);

                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Logout clears the application's auth token with clearAuthToken, opens LoginActivity and
        // finishes this screen so back does not return here.
        if (id == R.id.action_logout) {
            ((MainApplication)getApplication()).clearAuthToken();

            startActivity(new Intent(this, LoginActivity.class));

            this.finish();

            return true;
        } else if (id == R.id.action_change_password) {
            startActivity(new Intent(this, ChangePasswordActivity.class));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
