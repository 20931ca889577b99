/*
 * Collects a traveller's name, phone, optional note and group type for seats reserved on the
 * previous screen, creates a booking, and opens the payment method screen with the booking attempt
 * id and integrity hash. In onCreate, a shared text watcher and the group type picker both call
 * one FormValidator, which enables submit only while every field rule passes. The fields
 * selectedGroupType and specialRequestRequired hold state that the validator and listeners share.
 * The back button and the toolbar's up button both go through a confirmation dialog that finishes
 * the activity.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Headers;

import com.ixdadex.busapp.async.HttpCallAsyncTask;
import com.ixdadex.busapp.display.BookingDescriber;
import com.ixdadex.busapp.display.FontLoader;
import com.ixdadex.busapp.rest.models.BookingAttemptDescriptorRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.TravellerGroupType;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.widgets.CustomFontTextView;
import com.ixdadex.busapp.yeaunglan.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class DirectSalesTravellerInfoActivity extends ActionBarActivity {

    /**
     * Back goes through a confirmation dialog instead of leaving at once, so the selection is not
     * dropped by accident.
     */
    @Override
    public void onBackPressed() {
        showDismissDialog();
    }

    /**
     * The picker dialog reports back through this, returning both the enum value and the label
     * text to display.
     */
    public interface GroupTypeListener {
        void onGroupTypeSelected(TravellerGroupType groupType, String selectedText);
    }
    /**
     * Recomputes whether submit is allowed from the current fields; text edits and group picks
     * both call it.
     */
    public interface FormValidator {
        void updateSubmitState();
    }
    /**
     * Stays null until a group is picked, and the validator keeps submit disabled while it is
     * null.
     */
    private TravellerGroupType selectedGroupType = null;
    /**
     * When true, the note must be longer than one character; while false, the note is optional.
     */
    private boolean specialRequestRequired = false;


    /**
     * Yes finishes the activity; No only closes the dialog.
     */
    private void showDismissDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Dismiss the current selection?")
                .setMessage("Your current selection will be dismissed.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
    private void showGroupTypeDialog(String title, final GroupTypeListener listener) {
        MainApplication application = (MainApplication) getApplication();
        // Assumes the operator config is loaded, and throws if it is null. A single ticket offers
        // only male and female. More tickets also offer mixed.
        int ticketCount = application.getOperatorConfig().getTicketCount();
        // The labels and the group types are built in parallel, so index i in one matches index i
        // in the other. For one ticket, index 0 is male and index 1 is female; for more tickets,
        // index 2 is mixed.
        final List<String> groupsNames = new ArrayList<>();
        if(ticketCount == 1) {
            groupsNames.add(getString(R.string.label_male));
            groupsNames.add(getString(R.string.label_female));
        }
        else {
            groupsNames.add(getString(R.string.label_male_only));
            groupsNames.add(getString(R.string.label_female_only));
            groupsNames.add(getString(R.string.label_coed));
        }
        final List<TravellerGroupType> groupTypes = new ArrayList<>();
        if(ticketCount == 1) {
            groupTypes.add(TravellerGroupType.MALE_ONLY);
            groupTypes.add(TravellerGroupType.FEMALE_ONLY);
        }
        else {
            groupTypes.add(TravellerGroupType.MALE_ONLY);
            groupTypes.add(TravellerGroupType.FEMALE_ONLY);
            groupTypes.add(TravellerGroupType.MIXED);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // getView is overridden to apply the app's font to each dialog row.
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.select_dialog_item, android.R.id.text1, groupsNames.toArray(new String[0])) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView textView = (TextView)v.findViewById(android.R.id.text1);
                textView.setTypeface(FontLoader.getTypeface(getContext(), Typeface.NORMAL));
                return v;
            }
        };
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row index, and it picks the enum and the label from the two
                // parallel lists.
                listener.onGroupTypeSelected(groupTypes.get(which), groupsNames.get(which));
            }
        });
        // Cancel makes no callback, so any earlier selection stays.
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traveller_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setSubtitle(Html.fromHtml("<small>" + getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Button submitButton = (Button) findViewById(R.id.submitReservation);
        // Starts disabled; only the validator turns it on.
        submitButton.setEnabled(false);

        final MainApplication application = (MainApplication) getApplication();
        // The seat numbers passed by the seat screen are added to the booking summary.
        ArrayList<String> list = getIntent().getStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS");
        TextView travelDescriptionTextView = (TextView) findViewById(R.id.tripSummaryTextView);
        travelDescriptionTextView.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        travelDescriptionTextView.setText(BookingDescriber.describeBooking(this, application.getBookableOption(), list));
        final EditText name = (EditText) findViewById(R.id.primaryTravellerNameEditText);
        name.setTypeface(FontLoader.getZawgyiTypeface(this, Typeface.NORMAL));
        final EditText phone = (EditText) findViewById(R.id.phoneEditText);
        phone.setTypeface(FontLoader.getZawgyiTypeface(this, Typeface.NORMAL));
        final EditText note = (EditText) findViewById(R.id.noteEditText);
        note.setTypeface(FontLoader.getZawgyiTypeface(this, Typeface.NORMAL));

        final FormValidator formValidator = new FormValidator() {
            @Override
            public void updateSubmitState() {
                // A name must be 3 to 69 characters and a phone 6 to 49. For example, a 5-digit
                // phone fails and a 6-digit one passes.
                boolean validName = name.getText().length() >= 3 && name.getText().length() < 70;
                boolean validPhone = phone.getText().length() >= 6 && phone.getText().length() < 50;
                boolean validNote = !specialRequestRequired || note.getText().length() > 1;

                boolean allValid = validName && validPhone && validNote && selectedGroupType != null;
                submitButton.setEnabled(allValid);
            }
        };

        // One watcher serves all three fields. Only afterTextChanged does anything, and it
        // revalidates after each edit.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                formValidator.updateSubmitState();
            }
        };
        name.addTextChangedListener(textWatcher);
        phone.addTextChangedListener(textWatcher);
        note.addTextChangedListener(textWatcher);

        final CustomFontTextView travellerGroupTypeTextView = (CustomFontTextView) findViewById(R.id.travellerGroupType);

        View groupTypeBoard = findViewById(R.id.travellerGroupTypeBoard);
        groupTypeBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showGroupTypeDialog("Select Group Type", new GroupTypeListener() {
                  @Override
                  public void onGroupTypeSelected(TravellerGroupType groupType, String selectedText) {
                      selectedGroupType = groupType;
                      travellerGroupTypeTextView.setText(selectedText);
                      // Picking a group can supply the last missing field, so validation runs
                      // again here.
                      formValidator.updateSubmitState();
                  }
              });
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot create a second booking. After an error
                // it turns back on only when an edit or a group pick reruns the validator.
                submitButton.setEnabled(false);
                final ProgressDialog progressDialog = ProgressDialog.show(DirectSalesTravellerInfoActivity.this, "Reserving Seats", "Please wait...", true);
                TravellerRep primaryTraveller = new TravellerRep();
                primaryTraveller.name = name.getText().toString();
                primaryTraveller.primaryPhone = phone.getText().toString();
                primaryTraveller.travellerGroupType = selectedGroupType;
                BookingInfoRep bookingInfoRep = new BookingInfoRep();
                // This is the reservation id that the seat screen received from its reserveSeat
                // call.
                bookingInfoRep.reservedSeatId = getIntent().getStringExtra("SEATS_RESERVATION_ID");
                bookingInfoRep.primaryTraveller = primaryTraveller;
                // The device number and user email come from the application rather than from the
                // form.
                bookingInfoRep.deviceNumber = application.getOrCreateInstallationId();
                bookingInfoRep.specialRequest = note.getText().toString();
                bookingInfoRep.userEmail = application.getDirectSalesUserEmail();

                Call<BookingAttemptDescriptorRep> call = application.getWrapperApi().createBooking(bookingInfoRep);
                HttpCallAsyncTask<BookingAttemptDescriptorRep> httpCallAsyncTask = new HttpCallAsyncTask<>(DirectSalesTravellerInfoActivity.this, call);
                httpCallAsyncTask.setCallback(new HttpCallAsyncTask.HttpCallback<BookingAttemptDescriptorRep>() {
                    @Override
                    public void onSuccess(BookingAttemptDescriptorRep result, Headers headers) {
                        progressDialog.dismiss();
                        Intent intent = new Intent(DirectSalesTravellerInfoActivity.this, DirectSalesPaymentMethodActivity.class);
                        // The payment screen receives the attempt id and the server's integrity
                        // hash for the booking.
                        intent.putExtra("BOOKING_ATTEMPT_ID", result.id);
                        intent.putExtra("INTENT_KEY_BOOKING_INTEGRITY_HASH", result.integrityHash);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(Exception e) {
                        progressDialog.dismiss();
                        AlertDialogHelper.showMessage(DirectSalesTravellerInfoActivity.this, "Traveller Info Error", e.getMessage());
                        // The stack trace is printed in addition to the error dialog shown to the
                        // user.
                        e.printStackTrace();
                    }
                });
                httpCallAsyncTask.execute();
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
        int id = item.getItemId();

        // The toolbar's up arrow gets the same confirmation as the back button.
        if (id == android.R.id.home ) {
            showDismissDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
