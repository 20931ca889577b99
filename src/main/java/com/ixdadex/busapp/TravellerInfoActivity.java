/*
 * Collects the primary traveller's name, phone, optional note and group type for seats already
 * reserved, then creates the booking and moves on to payment. onCreate shows a trip summary built
 * from the application's bookable option and the seat numbers passed in the intent. A single
 * FormValidator, run by a shared TextWatcher and after each group-type choice, is what enables the
 * submit button. Submitting builds a BookingInfoRep that carries the reservation id from the
 * intent and sends it through AuthHttpCallAsyncTask; on success the returned booking is stored on
 * the application and PaymentMethodActivity starts with its id, amount and the seat numbers. Back
 * and Up both ask for confirmation before finishing.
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

import com.ixdadex.busapp.async.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.display.BookingDescriber;
import com.ixdadex.busapp.display.FontLoader;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.TravellerGroupType;
import com.ixdadex.busapp.rest.models.TravellerRep;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.widgets.CustomFontTextView;
import com.ixdadex.busapp.yeaunglan.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class TravellerInfoActivity extends ActionBarActivity {

    /**
     * Null until the user picks from the group-type dialog; the validator keeps submit disabled
     * while it is null.
     */
    private TravellerGroupType selectedGroupType = null;
    /**
     * When true, the validator also requires the note to have at least two characters.
     */
    private boolean noteRequired = false;
    /**
     * Asks before leaving because finishing discards what was typed; "No" only closes the dialog
     * and leaves the form as it was.
     */
    private void showDismissConfirmation(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Dismiss the current selection?")
                .setMessage("Your current selection will be dismissed.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        TravellerInfoActivity.this.finish();
                    }})
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * The labels and groupTypes lists are parallel and must stay the same length and order,
     * because the tapped index selects from both. A single ticket offers only male and female;
     * more tickets also offer mixed.
     */
    private void showGroupTypePicker(final String title, final GroupTypeSelectionListener listener){
        MainApplication application = (MainApplication) getApplication();

        // The ticket count in the current operator config decides the rows: exactly 1 gives two
        // rows, and any other count, including 0, gives three.
        int ticketCount = application.getOperatorConfig().getTicketCount();
        final List<String> labels = new ArrayList<String>();
        if(ticketCount==1) {
            labels.add(getString(R.string.label_male));
            labels.add(getString(R.string.label_female));
        }else {
            labels.add(getString(R.string.label_male_only));
            labels.add(getString(R.string.label_female_only));
            labels.add(getString(R.string.label_coed));
        }

        final List<TravellerGroupType> groupTypes = new ArrayList<TravellerGroupType>();
        if(ticketCount==1) {
            groupTypes.add(TravellerGroupType.MALE_ONLY);
            groupTypes.add(TravellerGroupType.FEMALE_ONLY);
        }else {
            groupTypes.add(TravellerGroupType.MALE_ONLY);
            groupTypes.add(TravellerGroupType.FEMALE_ONLY);
            groupTypes.add(TravellerGroupType.MIXED);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        final ArrayAdapter<CharSequence> arrayAdapter =
                new ArrayAdapter<CharSequence>(
                        this,
                        android.R.layout.select_dialog_item,
                        android.R.id.text1,
                        labels.toArray(new String[0])) {
                    // Each row's text view gets FontLoader's normal typeface instead of the dialog
                    // default, the same typeface the trip summary uses.
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View v = super.getView(position, convertView, parent);

                        TextView textView = (TextView) v.findViewById(android.R.id.text1);
                        textView.setTypeface(FontLoader.getTypeface(getContext(), Typeface.NORMAL));

                        return v;
                    }
                };

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes both the enum and its label so the caller can show the text without
                // mapping the type back; e.g. with two tickets, tapping the third row gives MIXED
                // together with the coed label.
                listener.onGroupTypeSelected(groupTypes.get(which), labels.get(which));
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Single-method callback so the anonymous TextWatcher and the group-type listener can rerun
     * the same check against the current field values.
     */
    public interface FormValidator{
        void validate();
    }

    public interface GroupTypeSelectionListener{
        void onGroupTypeSelected(TravellerGroupType groupType, String displayLabel);
    }

    /**
     * Sends the hardware back key through the same confirmation as Up instead of leaving at once.
     */
    @Override
    public void onBackPressed() {
        showDismissConfirmation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traveller_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        // The app name becomes the subtitle, wrapped in a small tag through Html.fromHtml so it
        // renders smaller than the title.
        toolbar.setSubtitle(Html.fromHtml("<small>" +getString(R.string.app_name) + "</small>"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Button submitButton = (Button) findViewById(R.id.submitReservation);
        // Stays disabled until the validator passes; the validator is the only place that enables
        // it, also after a failed submit.
        submitButton.setEnabled(false);

        final MainApplication application = (MainApplication) getApplication();
        // Seat numbers come from the previous screen; they are shown in the summary here and
        // forwarded unchanged to the payment screen.
        final ArrayList<String> seatNumbers = getIntent().getStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS");
        TextView tripSummaryTextView = (TextView) findViewById(R.id.tripSummaryTextView);
        tripSummaryTextView.setTypeface(FontLoader.getTypeface(TravellerInfoActivity.this, Typeface.NORMAL));

        tripSummaryTextView.setText(BookingDescriber.describeBooking(this, application.getBookableOption(), seatNumbers));

        final EditText nameEditText = (EditText) findViewById(R.id.primaryTravellerNameEditText);
        // The three input fields use FontLoader's Zawgyi typeface, while the summary above uses
        // getTypeface.
        nameEditText.setTypeface(FontLoader.getZawgyiTypeface(TravellerInfoActivity.this, Typeface.NORMAL));
        final EditText phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        phoneEditText.setTypeface(FontLoader.getZawgyiTypeface(TravellerInfoActivity.this, Typeface.NORMAL));
        final EditText noteEditText = (EditText) findViewById(R.id.noteEditText);
        noteEditText.setTypeface(FontLoader.getZawgyiTypeface(TravellerInfoActivity.this, Typeface.NORMAL));

        final FormValidator validator = new FormValidator() {
            @Override
            public void validate() {
                // Lengths count every character, spaces included: the name must be 3 to 69
                // characters and the phone 6 to 49; e.g. a 5-digit phone keeps submit disabled and
                // a 6-digit one passes. The note counts only when noteRequired is set.
                boolean nameOk = nameEditText.getText().length()>=3 && nameEditText.getText().length()<70;
                boolean phoneOk = phoneEditText.getText().length()>=6 && phoneEditText.getText().length()<50;
                boolean noteOk = !noteRequired || noteEditText.getText().length() > 1;

                submitButton.setEnabled(nameOk && phoneOk && noteOk && selectedGroupType !=null);
            }
        };

        // One watcher is shared by all three fields and only afterTextChanged does anything, so
        // every edit to any field re-evaluates the whole form.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                validator.validate();
            }
        };
        nameEditText.addTextChangedListener(textWatcher);
        phoneEditText.addTextChangedListener(textWatcher);
        noteEditText.addTextChangedListener(textWatcher);

        final CustomFontTextView groupTypeView = (CustomFontTextView) findViewById(R.id.travellerGroupType);
        final View groupTypeBoard = findViewById(R.id.travellerGroupTypeBoard);

        // The whole board row is the tap target, not just the text view that shows the chosen
        // type.
        groupTypeBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGroupTypePicker("Select Group Type", new GroupTypeSelectionListener() {
                    @Override
                    public void onGroupTypeSelected(TravellerGroupType groupType, String displayLabel) {
                        selectedGroupType = groupType;
                        groupTypeView.setText(displayLabel);
                        // Revalidating here matters because choosing a group type is often the
                        // last missing piece once the text fields are already valid.
                        validator.validate();
                    }
                });
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabled first so a second tap while the request is pending cannot send another
                // booking; the progress dialog is indeterminate.
                submitButton.setEnabled(false);
                final ProgressDialog dialog = ProgressDialog.show(TravellerInfoActivity.this, "Reserving Seats",
                        "Please wait...", true);
                // Built fresh on every submit from the current field values, so a retry after an
                // error sends whatever the user has edited since.
                TravellerRep primaryTraveller = new TravellerRep();
                primaryTraveller.name = nameEditText.getText().toString();
                primaryTraveller.primaryPhone = phoneEditText.getText().toString();
                primaryTraveller.travellerGroupType = selectedGroupType;
                BookingInfoRep bookingInfoRep = new BookingInfoRep();

                // The reservation id is read from the "SEATS_RESERVATION_ID" intent extra supplied
                // by the screen that started this one.
                bookingInfoRep.reservedSeatId = getIntent().getStringExtra("SEATS_RESERVATION_ID");
                bookingInfoRep.primaryTraveller =primaryTraveller;
                // The application's installation id, created on first use, is sent as the device
                // number.
                bookingInfoRep.deviceNumber = application.getOrCreateInstallationId();
                String specialRequest = noteEditText.getText().toString();
                bookingInfoRep.specialRequest = specialRequest;
                // If the application has a device label and it is not blank, the label is put in
                // square brackets in front of the note; e.g. label "Counter1" and note "window"
                // give "[Counter1] window". A blank label leaves the plain note in place.
                if(application.hasDeviceLabel()){
                    String label = application.getDeviceLabel();
                    if(label !=null && !label.trim().isEmpty()) {
                        specialRequest = "[" + label + "] " + specialRequest;
                    }
                    bookingInfoRep.specialRequest = specialRequest;
                }

                // Only creates the Retrofit call; nothing is sent until the task executes it.
                Call<BookingInfoRep> bookingCall = application.getBookingApi().createBooking(bookingInfoRep);

                AuthHttpCallAsyncTask<BookingInfoRep> httpCallAsyncTask =
                        new AuthHttpCallAsyncTask<BookingInfoRep>(TravellerInfoActivity.this,application, bookingCall);
                httpCallAsyncTask.setCallback(new AuthHttpCallAsyncTask.AuthCallback<BookingInfoRep>() {
                    @Override
                    public void onSuccess(BookingInfoRep response) {
                        // The dialog is dismissed before navigating, and this activity is not
                        // finished, so returning from payment shows the filled-in form again.
                        dialog.dismiss();
                        // The full returned booking is kept on the application for later screens,
                        // while its id, total amount and the seats also travel as extras.
                        application.setBookingInfo(response);
                        Intent intent = new Intent(TravellerInfoActivity.this, PaymentMethodActivity.class);
                        intent.putExtra("BOOKING_ID",response.id);
                        intent.putExtra("BOOKING_AMOUNT",response.totalAmount.amount);
                        intent.putStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS", seatNumbers);
                        TravellerInfoActivity.this.startActivity(intent);
                    }

                    @Override
                    public void onError(Exception e) {
                        // The dialog is dismissed on both paths; otherwise it would block the
                        // screen indefinitely. The form is checked again so the user can retry.
                        dialog.dismiss();
                        validator.validate();
                        AlertDialogHelper.showMessage(TravellerInfoActivity.this, "Traveller Info Error", e.getMessage());
                        e.printStackTrace();

                    }
                });
                // The callback is attached before execute so it is in place when the result
                // arrives.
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
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up in the action bar goes through the dismiss confirmation instead of the default
            // parent navigation, and returning true stops further handling.
            showDismissConfirmation();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
