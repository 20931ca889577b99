/*
 * Shows the seat layout of a bus for a chosen trip and reserves the seats the user picks. onCreate
 * reads the trip id and the required seat count from the intent, shows a progress layout and
 * requests the trip's buses; on success showSeatMap builds a grid of seat buttons for the first
 * bus. Seat taps add to or remove from two sets that track the selection, and the continue button
 * is enabled only when exactly the required number is chosen. Continuing sends a reservation with
 * the selected seat ids and the foreign flag from the shared OperatorConfig, then opens the
 * traveller info screen with the reservation id and seat numbers.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixdadex.busapp.async.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.display.BookingDescriber;
import com.ixdadex.busapp.display.FontLoader;
import com.ixdadex.busapp.rest.models.BusRep;
import com.ixdadex.busapp.rest.models.ReservedSeatRep;
import com.ixdadex.busapp.rest.models.SeatRep;
import com.ixdadex.busapp.rest.models.SeatStatusRep;
import com.ixdadex.busapp.rest.models.TravellerGroupType;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.yeaunglan.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;

public class SeatAssignmentActivity extends ActionBarActivity {

    /**
     * Builds the seat grid from the bus layout; seatsRequired caps the selection and is the only
     * count that enables continuing.
     */
    private void showSeatMap(final BusRep bus, final int seatsRequired) {
        setContentView(R.layout.activity_seat_assignment);

        Toolbar topToolBar = (Toolbar) findViewById(R.id.app_bar);
        topToolBar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(topToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final MainApplication mainApp = (MainApplication) getApplication();

        TextView tripSummaryTextView = (TextView) findViewById(R.id.tripSummaryTextView);
        tripSummaryTextView.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        tripSummaryTextView.setText(BookingDescriber.describeBooking(this, mainApp.getBookableOption(), null));

        // Holds the selected buttons and their seat ids together: every tap adds or removes both,
        // so their sizes stay equal.
        final Set<Button> selectedSeats = new HashSet<Button>();
        final Set<String> selectedSeatIds = new HashSet<String>();
        // Seats are keyed by row * 10 + column
        SparseArray<SeatRep> seats = new SparseArray<>();
        // Starts at four and grows to the highest seat column, giving each row a weight sum at
        // least as wide as the widest row.
        int maxColumn = 4;

        for (SeatRep s : bus.seatRepList) {
            // For example, the seat in row 3, column 2 is stored under 32; keys stay distinct only
            // while columns are below ten.
            seats.put(s.row * 10 + s.column, s);
            if(s.column > maxColumn) {
                maxColumn = s.column;
            }
        }

        final TextView selectionInfo = (TextView) findViewById(R.id.seat_selection_info);
        selectionInfo.setText("Selected: 0/" + seatsRequired);

        final Button continueButton = (Button) findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog = ProgressDialog.show(SeatAssignmentActivity.this,
                        "Seats", "Submitting seats. Please wait...");
                // Disabled while the request runs so a second tap cannot send a duplicate
                // reservation; both callbacks enable it again.
                continueButton.setEnabled(false);
                ReservedSeatRep reservedSeatRep = new ReservedSeatRep();
                Intent intent = getIntent();
                reservedSeatRep.subRouteId = intent.getStringExtra("INTENT_SUBROUTE_ID");
                reservedSeatRep.reservedSeatIdList = new ArrayList<String>(selectedSeatIds);
                // The foreign flag is set only when an OperatorConfig exists; otherwise the field
                // keeps its default value.
                if(mainApp.getOperatorConfig() != null) {
                    reservedSeatRep.foreign = mainApp.getOperatorConfig().isForeign();
                }

                Call<ReservedSeatRep> reservationCall = mainApp.getBookingApi().reserveSeat(reservedSeatRep);

                AuthHttpCallAsyncTask<ReservedSeatRep> reserveTask = new AuthHttpCallAsyncTask<ReservedSeatRep>(
                        SeatAssignmentActivity.this, mainApp, reservationCall);
                reserveTask.setCallback(new AuthHttpCallAsyncTask.AuthCallback<ReservedSeatRep>() {
                    @Override
                    public void onSuccess(ReservedSeatRep result) {
                        progressDialog.dismiss();
                        continueButton.setEnabled(true);

                        ArrayList<String> seatNumbers = new ArrayList<String>();

                        // Turns each selected id into its printed seat number by searching the
                        // bus's seats, so the order follows the set's iteration order, not the tap
                        // order.
                        for (String s : selectedSeatIds) {
                            for (SeatRep seat : bus.seatRepList) {
                                if (s.equals(seat.id)) {
                                    seatNumbers.add(seat.seatNo);
                                }
                            }
                        }

                        Intent intent = new Intent(SeatAssignmentActivity.this, TravellerInfoActivity.class);
                        intent.putExtra("SEATS_RESERVATION_ID", result.id);
                        intent.putStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS",
                                seatNumbers);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(Exception ex) {
                        progressDialog.dismiss();
                        continueButton.setEnabled(true);
                        AlertDialogHelper.showMessage(SeatAssignmentActivity.this, "Seat Assign Error",
                                ex.getMessage());
                    }
                });
                reserveTask.execute();

            }
        });
        // Starts disabled, because no seat is selected yet.
        continueButton.setEnabled(false);

        TableLayout seatsTableLayout = (TableLayout) findViewById(R.id.seatsTableLayout);
        seatsTableLayout.setStretchAllColumns(true);

        // Rows and columns are counted from 1, which matches the row * 10 + column keys stored
        // above.
        for (int i = 1; i <= bus.busTypeRep.numOfRow; i++) {
            TableRow row = new TableRow(this);
            row.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            row.setPadding(0, 10, 0, 10);
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.topMargin = 0;
            params.rightMargin = 30;
            params.leftMargin = 30;

            row.setLayoutParams(params);
            row.setWeightSum(maxColumn);

            for (int j = 1; j <= bus.busTypeRep.numOfColumn; j++) {
                final SeatRep seat = seats.get(i * 10 + j);
                final Button b;
                // Cells that are not seats become invisible, disabled buttons, so they still take
                // a weight-1 slot and keep the columns aligned.
                if (!seat.isSeat) {
                    b = new Button(this);
                    TableRow.LayoutParams cellParams = new TableRow.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    cellParams.weight = 1;
                    b.setLayoutParams(cellParams);
                    b.setText("");
                    b.setBackgroundResource(R.drawable.shape_aisle);
                    b.setEnabled(false);
                    b.setVisibility(View.INVISIBLE);
                    row.addView(b);
                } else {
                    b = new Button(this);
                    TableRow.LayoutParams cellParams = new TableRow.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    cellParams.weight = 1;
                    b.setLayoutParams(cellParams);
                    b.setText(seat.seatNo);
                    b.setTextSize(14f);

                    if (seat.seatStatusType == SeatStatusRep.AVAILABLE) {
                        final String seatId = seat.id;
                        b.setBackgroundResource(R.drawable.shape_seat);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap on a selected seat always deselects it, while a new seat
                                // is added only while fewer than seatsRequired are chosen; with
                                // two required, a third tap changes nothing until one is
                                // deselected.
                                if (selectedSeats.contains(b)) {
                                    b.setBackgroundResource(R.drawable.shape_seat);
                                    selectedSeats.remove(b);
                                    selectedSeatIds.remove(seatId);
                                } else if (selectedSeats.size() < seatsRequired) {
                                    b.setBackgroundResource(R.drawable.shape_seat_selected);
                                    selectedSeats.add(b);
                                    selectedSeatIds.add(seatId);
                                }
                                selectionInfo.setText("Selected: " + selectedSeats.size() + "/" + seatsRequired);
                                continueButton.setEnabled(selectedSeats.size() == seatsRequired);
                            }
                        });

                    } else {
                        // Seats held for a traveller group get a larger symbol in place of the
                        // seat number, one for each group type.
                        if(seat.travellerGroupType != null) {
                            b.setTextSize(18f);
                            if (seat.travellerGroupType == TravellerGroupType.FEMALE_ONLY) {
                                b.setText("\uD83D\uDC69");
                            } else if (seat.travellerGroupType == TravellerGroupType.MALE_ONLY) {
                                b.setText("\uD83D\uDC68");
                            } else {
                                b.setText("\uD83D\uDC6A");
                            }
                        }

                        // Pending seats show a clock symbol, which replaces any group symbol set
                        // above, and explain the temporary hold when tapped.
                        if (seat.seatStatusType == SeatStatusRep.PENDING) {
                            b.setBackgroundResource(R.drawable.shape_seat_pending);

                            b.setText("\uD83D\uDD58");

                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(SeatAssignmentActivity.this)
                                            .setTitle("Temporarily Hold")
                                            .setMessage("This seat is currently being viewed by another user.\n\nIt may be free 10 minutes later if that user does not complete the booking.")
                                            .show();
                                }
                            });

                        } else {
                            // Any other status gets the disabled look and no click listener, so
                            // tapping it does nothing.
                            b.setBackgroundResource(R.drawable.shape_seat_disabled);
                        }
                    }

                    row.addView(b);
                }
            }
            seatsTableLayout.addView(row);
        }

        // An empty padded row adds space below the last row of seats.
        TableRow row = new TableRow(this);
        row.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        row.setPadding(0, 40, 0, 40);
        seatsTableLayout.addView(row);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A progress layout is shown until the bus list arrives; showSeatMap replaces it.
        setContentView(R.layout.activity_progress);
        Toolbar topToolBar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(topToolBar);

        Intent intent = getIntent();
        final String tripId = intent.getStringExtra("INTENT_TRIP_ID");
        // Defaults to one seat when the intent has no count; the same number goes to the bus query
        // and caps the selection.
        final int seatsRequired = intent.getIntExtra("INTENT_NUMBER_OF_TICKETS", 1);

        final MainApplication mainApp = (MainApplication) getApplication();
        Call<List<BusRep>> busesCall = mainApp.getBookingApi().listBuses(tripId, seatsRequired);
        AuthHttpCallAsyncTask<List<BusRep>> task = new AuthHttpCallAsyncTask<List<BusRep>>(this, mainApp, busesCall);
        task.setCallback(new AuthHttpCallAsyncTask.AuthCallback<List<BusRep>>() {
            @Override
            public void onError(Exception ex) {
                AlertDialogHelper.showMessage(SeatAssignmentActivity.this, "Bus Error", ex.getMessage());
            }

            @Override
            public void onSuccess(List<BusRep> result) {
                // Only the first bus is shown; an empty list leaves the progress layout on screen.
                if (result.size() > 0) {
                    showSeatMap(result.get(0), seatsRequired);
                }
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
        // Passes every menu click to the default handling, so the common menu's items do nothing
        // special on this screen.
        return super.onOptionsItemSelected(item);
    }
}
