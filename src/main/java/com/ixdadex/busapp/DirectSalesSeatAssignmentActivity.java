/*
 * Shows a bus seat map for direct sales, lets the user pick exactly as many available seats as
 * tickets requested, reserves them on the server, and then opens the traveller info screen with
 * the reservation id and seat numbers. onCreate shows a progress layout and fetches the buses for
 * the trip id and ticket count. When that succeeds, buildSeatMap swaps in the seat layout for the
 * first bus. The seat click listeners and the continue button share two selection sets. Continue
 * is enabled only while the selection count equals the ticket count.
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
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import okhttp3.Headers;

import com.ixdadex.busapp.async.HttpCallAsyncTask;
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

public class DirectSalesSeatAssignmentActivity extends ActionBarActivity {
    /**
     * Runs only from the bus list callback in onCreate, and replaces the progress layout with the
     * seat layout. seatLimit is the ticket count, which caps the selection and is also the count
     * that continue requires.
     */
    private void buildSeatMap(final BusRep bus, final int seatLimit) {
        setContentView(R.layout.activity_seat_assignment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MainApplication application = (MainApplication) getApplication();
        TextView tripInfoTextView = (TextView) findViewById(R.id.tripSummaryTextView);
        tripInfoTextView.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        tripInfoTextView.setText(BookingDescriber.describeBooking(this, application.getBookableOption(), null));
        // seatSet holds the selected buttons and supplies the toggle test and the count;
        // selectedSeatIds holds the ids that are sent to the server. The seat listener adds to and
        // removes from both together, so their sizes stay equal.
        final Set<Button> seatSet = new HashSet<>();
        final Set<String> selectedSeatIds = new HashSet<>();
        // Seats are keyed by row * 10 + column.
        SparseArray<SeatRep> seatRepSparseArray = new SparseArray<SeatRep>();
        // Starts at 4 and rises to the largest column in the seat list; it is used only as each
        // row's weight sum. For example, if columns reach 5, the weight sum is 5, so five cells of
        // weight 1 fill the row.
        int columnNumber = 4;
        for(SeatRep s : bus.seatRepList) {
            seatRepSparseArray.put(s.row * 10 + s.column, s);
            if (s.column > columnNumber) {
                columnNumber = s.column;
            }
        }
        final TextView seatSelectionInfo = (TextView) findViewById(R.id.seat_selection_info);
        seatSelectionInfo.setText("Selected: 0/" + seatLimit);
        final Button continueButton = (Button) findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog = ProgressDialog.show(DirectSalesSeatAssignmentActivity.this, "Seats", "Submitting seats. Please wait...");
                // Disabled so a second tap cannot send a second reservation while the request
                // runs; both callbacks re-enable it.
                continueButton.setEnabled(false);
                ReservedSeatRep reservedSeatRep = new ReservedSeatRep();
                reservedSeatRep.subRouteId = getIntent().getStringExtra("INTENT_SUBROUTE_ID");
                // Copies the set at tap time; HashSet iteration order is undefined, so the list
                // does not follow seat order.
                reservedSeatRep.reservedSeatIdList = new ArrayList<String>(selectedSeatIds);
                MainApplication mainApplication = (MainApplication) getApplication();
                // With no operator config, foreign keeps its default value on the new rep.
                if(mainApplication.getOperatorConfig() != null) {
                    reservedSeatRep.foreign = mainApplication.getOperatorConfig().isForeign();
                }
                Call<ReservedSeatRep> reservedSeatRepCall = mainApplication.getWrapperApi().reserveSeat(reservedSeatRep);
                HttpCallAsyncTask<ReservedSeatRep> httpCallAsyncTask = new HttpCallAsyncTask<>(DirectSalesSeatAssignmentActivity.this, reservedSeatRepCall);
                httpCallAsyncTask.setCallback(new HttpCallAsyncTask.HttpCallback<ReservedSeatRep>() {
                    @Override
                    public void onSuccess(ReservedSeatRep result, Headers headers) {
                        progressDialog.dismiss();
                        continueButton.setEnabled(true);
                        // Maps each selected id back to its seat number by scanning the whole seat
                        // list, so the next screen can show seat numbers while the reservation
                        // itself is identified by result.id.
                        ArrayList<String> selectedSeatNumbers = new ArrayList<>();
                        for(String seatId : selectedSeatIds) {
                            for(SeatRep seatRep : bus.seatRepList) {
                                if(seatId.equals(seatRep.id)) {
                                    selectedSeatNumbers.add(seatRep.seatNo);
                                }
                            }
                        }
                        Intent intent = new Intent(DirectSalesSeatAssignmentActivity.this, DirectSalesTravellerInfoActivity.class);
                        intent.putExtra("SEATS_RESERVATION_ID", result.id);
                        intent.putStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS", selectedSeatNumbers);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(Exception e) {
                        progressDialog.dismiss();
                        continueButton.setEnabled(true);
                        AlertDialogHelper.showMessage(DirectSalesSeatAssignmentActivity.this, "Seat Assign Error", e.getMessage());
                    }
                });
                httpCallAsyncTask.execute();
            }
        });
        // Stays disabled until the seat listener sees the selection count reach seatLimit.
        continueButton.setEnabled(false);
        TableLayout tableLayout = (TableLayout)findViewById(R.id.seatsTableLayout);
        tableLayout.setStretchAllColumns(true);
        // Rows and columns are 1-based and follow the bus type's dimensions rather than the seat
        // list. The lookup key repeats the row * 10 + column scheme, so row 2, column 3 gives 23.
        for(int i=1; i<= bus.busTypeRep.numOfRow; i++) {
            TableRow seatRow = new TableRow(this);
            seatRow.setGravity(Gravity.CENTER);
            seatRow.setPadding(0, 10, 0, 10);
            TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            rowLayoutParams.topMargin = 0;
            rowLayoutParams.rightMargin = 30;
            rowLayoutParams.leftMargin = 30;
            seatRow.setLayoutParams(rowLayoutParams);
            seatRow.setWeightSum(columnNumber);
            for(int j=1; j<= bus.busTypeRep.numOfColumn; j++) {
                int position = i*10+j;
                SeatRep seatRep = seatRepSparseArray.get(position);
                // A non-seat cell gets an invisible, disabled button with weight 1. INVISIBLE
                // keeps its space, so the seats after it stay aligned with the seats in other
                // rows.
                if(!seatRep.isSeat) {
                    Button btnSpace = new Button(this);
                    TableRow.LayoutParams cellLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    cellLayoutParams.weight = 1;
                    btnSpace.setLayoutParams(cellLayoutParams);
                    btnSpace.setText("");
                    btnSpace.setBackgroundResource(R.drawable.shape_aisle);
                    btnSpace.setEnabled(false);
                    btnSpace.setVisibility(View.INVISIBLE);
                    seatRow.addView(btnSpace);
                }
                else {
                    final Button btnSeatButton = new Button(this);
                    TableRow.LayoutParams cellLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    cellLayoutParams.weight = 1;
                    btnSeatButton.setLayoutParams(cellLayoutParams);
                    btnSeatButton.setText(seatRep.seatNo);
                    btnSeatButton.setTextSize(14f);
                    // Only available seats get a selection listener and the normal seat
                    // background.
                    if(seatRep.seatStatusType == SeatStatusRep.AVAILABLE) {
                        final String seatId = seatRep.id;
                        btnSeatButton.setBackgroundResource(R.drawable.shape_seat);
                        btnSeatButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap on a selected seat always deselects it. A tap on an
                                // unselected seat selects it only while the count is below the
                                // limit, so extra taps do nothing except refresh the label. With a
                                // limit of 2 and two seats chosen, a third seat stays unselected,
                                // and deselecting one drops the count to 1 and disables continue.
                                if(seatSet.contains(btnSeatButton)) {
                                    btnSeatButton.setBackgroundResource(R.drawable.shape_seat);
                                    seatSet.remove(btnSeatButton);
                                    selectedSeatIds.remove(seatId);
                                }
                                else {
                                    if(seatSet.size() < seatLimit) {
                                        btnSeatButton.setBackgroundResource(R.drawable.shape_seat_selected);
                                        seatSet.add(btnSeatButton);
                                        selectedSeatIds.add(seatId);
                                    }
                                }
                                seatSelectionInfo.setText("Selected: " + seatSet.size() + "/" + seatLimit);
                                continueButton.setEnabled(seatSet.size() == seatLimit);
                            }
                        });
                    } else {
                        // A taken seat with a group type shows a symbol in larger text.
                        // Female-only and male-only each have their own symbol, and any other
                        // non-null type gets the third.
                        if(seatRep.travellerGroupType != null) {
                            btnSeatButton.setTextSize(18f);
                            if(seatRep.travellerGroupType == TravellerGroupType.FEMALE_ONLY) {
                                btnSeatButton.setText("\uD83D\uDC69");
                            } else if(seatRep.travellerGroupType == TravellerGroupType.MALE_ONLY){
                                btnSeatButton.setText("\uD83D\uDC68");
                            } else {
                                btnSeatButton.setText("\uD83D\uDC6A");
                            }
                        }
                        // A pending seat's setText runs after the group symbol, so the pending
                        // symbol replaces it. A tap only shows an explanatory dialog.
                        if(seatRep.seatStatusType == SeatStatusRep.PENDING) {
                            btnSeatButton.setBackgroundResource(R.drawable.shape_seat_pending);
                            btnSeatButton.setText("\uD83D\uDD58");
                            btnSeatButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(DirectSalesSeatAssignmentActivity.this)
                                            .setTitle("Temporarily Hold")
                                            .setMessage("This seat is currently being viewed by another user.\n\nIt may be free 10 minutes later if that user does not complete the booking.")
                                            .show();
                                }
                            });
                        } else {
                            // Any other unavailable status gets the disabled background and no
                            // listener, so a tap does nothing.
                            btnSeatButton.setBackgroundResource(R.drawable.shape_seat_disabled);
                        }
                    }
                    seatRow.addView(btnSeatButton);
                }
            }
            tableLayout.addView(seatRow);
        }
        // An empty trailing row with 40 padding above and below leaves space under the map.
        TableRow seatRow = new TableRow(this);
        seatRow.setGravity(Gravity.CENTER);
        seatRow.setPadding(0, 40, 0, 40);
        tableLayout.addView(seatRow);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        String tripId = getIntent().getStringExtra("INTENT_TRIP_ID");
        final int numberOfTickets = getIntent().getIntExtra("INTENT_NUMBER_OF_TICKETS", 1);
        MainApplication application = (MainApplication) getApplication();
        Call<List<BusRep>> listCall = application.getWrapperApi().listBuses(tripId, numberOfTickets);
        HttpCallAsyncTask<List<BusRep>> httpCallAsyncTask = new HttpCallAsyncTask<>(this, listCall);
        httpCallAsyncTask.setCallback(new HttpCallAsyncTask.HttpCallback<List<BusRep>>() {
            @Override
            public void onError(Exception e) {
                AlertDialogHelper.showMessage(DirectSalesSeatAssignmentActivity.this, "Bus Error", e.getMessage());
            }
            @Override
            public void onSuccess(List<BusRep> result, Headers headers) {
                // With an empty result the progress layout stays on screen. Only the first bus is
                // ever shown.
                if (result.size() > 0) {
                    buildSeatMap(result.get(0), numberOfTickets);
                }
            }
        });
        httpCallAsyncTask.execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
