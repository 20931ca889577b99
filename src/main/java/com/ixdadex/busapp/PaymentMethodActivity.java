/*
 * Lets a user pay for one booking either from their agent account balance or by direct debit on a
 * web payment page. onCreate first shows a progress layout and fetches the logged-in user's agent
 * record. Only when that fetch succeeds does it swap in the payment layout, print a booking
 * summary and wire up both buttons; a failure swaps in a message layout instead. The account
 * option posts a credit payment after a confirmation dialog and opens the booking details. The
 * debit option creates an invoice, asks the payment service for a token and opens the review page
 * in a Chrome Custom Tab, whose session bindCustomTabs prepares during onCreate and onDestroy
 * releases. Each payment path disables both buttons while it runs and enables them again on error
 * or cancel.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import okhttp3.Headers;

import com.ixdadex.busapp.async.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.async.HttpCallAsyncTask;
import com.ixdadex.busapp.data.SavedLogin;
import com.ixdadex.busapp.display.FontLoader;
import com.ixdadex.busapp.display.ZawgyiConverter;
import com.ixdadex.busapp.rest.models.AgentRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.CreditPaymentInfoRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.rest.models.PaymentInfoRep;
import com.ixdadex.busapp.rest.models.PaymentType;
import com.ixdadex.busapp.rest.models.TokenGenerateRep;
import com.ixdadex.busapp.rest.models.TokenRep;
import com.ixdadex.busapp.rest.services.BookingApi;
import com.ixdadex.busapp.rest.services.TokenApi;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.widgets.CustomFontTextView;
import com.ixdadex.busapp.yeaunglan.R;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;

public class PaymentMethodActivity extends ActionBarActivity {

    /**
     * Custom Tabs session created once the Chrome service connects; it stays null until then, and
     * the debit flow hands whatever value it holds at that moment to the tab builder.
     */
    private CustomTabsSession session;
    private CustomTabsClient client;
    private CustomTabsServiceConnection connection;
    /**
     * Kept as a field rather than a local because the pay-later click listener, created before
     * this button is looked up, must disable and re-enable it; both are set in the same callback,
     * so it is assigned before any click can run.
     */
    private CustomFontTextView debitButton = null;

    /**
     * Binds to the Custom Tabs service of the Chrome package. On connection it keeps the client,
     * warms up the browser and opens a session; on disconnect only the client is cleared and the
     * old session is kept. If the bind does not succeed, neither callback runs and session stays
     * null.
     */
    private void bindCustomTabs() {
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                client = customTabsClient;
                // The argument is the flags value; warming up lets the browser process start while
                // the payment requests are still running.
                client.warmup(0L);
                session = client.newSession(null);

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                client = null;
            }
        };

        CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", connection);

    }


    /**
     * Builds a four-line summary from the booking held by the application: route, departure date
     * and time, traveller with seats, and total. The seat list comes from the caller because it is
     * read from the intent, not from the booking object.
     */
    private void showBookingSummary(ArrayList<String> seatNumbers) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.ENGLISH);
        // Locale.ENGLISH keeps month names and the AM/PM marker in English whatever the device
        // language is.
        DateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.ENGLISH);// 4:30 pm

        TextView bookingSummaryTextView = (TextView) findViewById(R.id.bookingSummaryTextView);


        MainApplication application = (MainApplication) getApplication();
        BookingInfoRep bookingInfoRep = application.getBookingInfo();
        // In the Myanmar region the Myanmar place names go through toDisplayText; otherwise the
        // English names are used unchanged.
        boolean isMyanmarRegion = application.isMyanmarRegion();

        String sourceText = isMyanmarRegion ? application.toDisplayText(bookingInfoRep.subRouteRep.source.nameMM) :
                bookingInfoRep.subRouteRep.source.nameEN;
        String destinationText = isMyanmarRegion ? application.toDisplayText(bookingInfoRep.subRouteRep.destination.nameMM) :
                bookingInfoRep.subRouteRep.destination.nameEN;
        String date = dateFormat.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime);
        String time = timeFormat.format(bookingInfoRep.tripRep.scheduleRep.subRouteDepartureDateTime);
        // The int cast drops any fraction, so an amount of 25000.75 is shown as "25000 MMK", with
        // no digit grouping.
        String totalText = (int) bookingInfoRep.totalAmount.amount + " MMK";

        String route = sourceText + "-" + destinationText;
        String datetime = date + ", " + time;

        // The seat list is printed with ArrayList.toString, so seats A1 and A2 appear as "[A1,
        // A2]".
        String traveller = "Traveller: " + ZawgyiConverter.convert(bookingInfoRep.primaryTraveller.name) + " | Seat Numbers: " + seatNumbers;
        String total = "Total: " + totalText;

        StringBuilder sb = new StringBuilder();
        sb.append(route).append("\n").append(datetime).append("\n")
                .append(traveller).append("\n")
                .append(total);

        bookingSummaryTextView.setText(sb.toString());

        Typeface typeface = FontLoader.getTypeface(this, Typeface.NORMAL);
        bookingSummaryTextView.setTypeface(typeface);
    }

    /**
     * Shared by the back key and the toolbar home arrow: Yes finishes this screen, No just closes
     * the dialog and leaves everything as it was.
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

                }).setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onBackPressed() {
        // The back key never closes the screen directly; the user must confirm in the dialog
        // first.
        showDismissDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A progress layout is shown while the agent record loads; whichever callback runs
        // replaces it with the payment layout or the message layout.
        setContentView(R.layout.activity_progress);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Bound before any request is sent, so the browser warm-up overlaps the network calls and
        // a session is usually ready when a token arrives.
        bindCustomTabs();

        // The booking id is reused by the credit payment, the invoice and the booking details
        // screen; it is final so the nested listeners can capture it.
        final String bookingId = getIntent().getStringExtra("BOOKING_ID");

        final ArrayList<String> seatNumbers = getIntent()
                .getStringArrayListExtra("INTENT_KEY_SEAT_NUMBERS");


        MainApplication application = (MainApplication) getApplication();
        BookingApi apiService = application.getBookingApi();
        SavedLogin lastLoggedInUser = application.getLastLoggedInUser();
        // getLastLoggedInUser must return a non-null login here, or this line throws before any
        // request is made.
        Call<AgentRep> call = apiService.getAgent(lastLoggedInUser.getUserId());
        AuthHttpCallAsyncTask<AgentRep> task = new AuthHttpCallAsyncTask<AgentRep>(this, application, call);
        task.setCallback(new AuthHttpCallAsyncTask.AuthCallback<AgentRep>() {
            @Override
            public void onSuccess(AgentRep accountRep) {
                // Replacing the content view discards the progress layout's toolbar, so the new
                // layout's toolbar has to be looked up and attached again.
                setContentView(R.layout.activity_payment_method);

                Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
                String subtitle = "<small>" + getString(R.string.app_name) + "</small>";
                // The small tag renders the app name as a smaller subtitle under the title.
                toolbar.setSubtitle(Html.fromHtml(subtitle));

                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);


                showBookingSummary(seatNumbers);

                double deposit = accountRep.depositAmount.amount;
                double creditLimit = accountRep.creditLimit.amount;
                double used = accountRep.usedAmount.amount;
                // The account balance is deposit plus credit limit minus what is already used,
                // e.g. 50,000 + 100,000 - 30,000 = 120,000. The "###,###" format rounds to a whole
                // number and groups digits by three, so this shows as "120,000".
                final double available = deposit + creditLimit - used;
                final DecimalFormat formatter = new DecimalFormat("###,###");

                final CustomFontTextView payLaterButton = (CustomFontTextView) findViewById(R.id.paylater);
                payLaterButton.setText(getString(R.string.label_pay_from_account, formatter.format(available)));

                payLaterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both options are disabled at once so a second tap cannot start another
                        // payment while the dialog or the request is open.
                        payLaterButton.setEnabled(false);
                        debitButton.setEnabled(false);

                        LayoutInflater layoutInflater = getLayoutInflater();
                        View dialogView = layoutInflater.inflate(R.layout.dialog_confirm_pay_later, null);

                        CustomFontTextView messageTextView = (CustomFontTextView) dialogView.findViewById(R.id.message);
                        messageTextView.setText(getString(R.string.label_confirm_pay_from_account, formatter.format(available)));

                        // The dialog is made non-cancelable, so only Yes or No can close it;
                        // without that, dismissing it would leave both buttons disabled for good.
                        new AlertDialog.Builder(PaymentMethodActivity.this)
                                .setTitle("Confirm Payment.")
                                .setView(dialogView)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Only the booking id is filled in; the server works out
                                        // the amount to charge from the booking.
                                        CreditPaymentInfoRep creditPaymentInfoRep = new CreditPaymentInfoRep();
                                        creditPaymentInfoRep.bookingId = bookingId;

                                        MainApplication application = (MainApplication) getApplication();
                                        BookingApi bookingApi = application.getBookingApi();
                                        Call<CreditPaymentInfoRep> call = bookingApi.createCreditPayment(creditPaymentInfoRep);

                                        final ProgressDialog progressDialog = ProgressDialog.show(PaymentMethodActivity.this,
                                                "Payment", "Making pay later payment. Please wait...");

                                        AuthHttpCallAsyncTask<CreditPaymentInfoRep> task = new AuthHttpCallAsyncTask<CreditPaymentInfoRep>(
                                                PaymentMethodActivity.this, application, call);
                                        task.setCallback(new AuthHttpCallAsyncTask.AuthCallback<CreditPaymentInfoRep>() {
                                            @Override
                                            public void onSuccess(CreditPaymentInfoRep creditPaymentInfoRep) {
                                                progressDialog.dismiss();

                                                // On success the booking details screen opens with
                                                // its confirmation and go-to-main-page flags set;
                                                // this screen is not finished and its buttons stay
                                                // disabled.
                                                Intent intent = new Intent(PaymentMethodActivity.this, BookingDetailsActivity.class);
                                                intent.putExtra("BOOKING_ID", bookingId);
                                                intent.putExtra("INTENT_KEY_SHOW_CONFIRMATION", true);
                                                intent.putExtra("INTENT_KEY_SHOW_GO_MAIN_PAGE_BTN", true);
                                                startActivity(intent);
                                            }

                                            @Override
                                            public void onError(Exception exp) {
                                                progressDialog.dismiss();
                                                AlertDialogHelper.showMessage(PaymentMethodActivity.this, "Pay By Deposit Error",
                                                        exp.getMessage());

                                                // The pay-later label is replaced by the error text
                                                // and keeps it; both buttons become clickable again
                                                // so the user can retry or switch to debit.
                                                payLaterButton.setText(exp.getMessage());
                                                payLaterButton.setEnabled(true);
                                                debitButton.setEnabled(true);

                                            }
                                        });
                                        task.execute();
                                    }

                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        payLaterButton.setEnabled(true); // in case let user change payment method
                                        debitButton.setEnabled(true);
                                    }

                                })
                                .setCancelable(false)
                                .show();
                    }
                });

                debitButton = (CustomFontTextView) findViewById(R.id.debit2);
                debitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // As on the pay-later error path, both debit error handlers re-enable
                        // these buttons, so the user can retry or switch after a failed debit.
                        payLaterButton.setEnabled(false); // disable the other option if user tap on debit
                        debitButton.setEnabled(false);

                        // Builds a one-booking invoice marked for the CB_DD direct-debit payment
                        // type.
                        InvoiceRep invoiceRep = new InvoiceRep();
                        invoiceRep.bookingIdList = new ArrayList<>();
                        invoiceRep.bookingIdList.add(bookingId);
                        invoiceRep.paymentInfoRep = new PaymentInfoRep();
                        invoiceRep.paymentInfoRep.paymentType = PaymentType.CB_DD;


                        final ProgressDialog progressDialog = ProgressDialog.show(PaymentMethodActivity.this,
                                "Payment", "Initializing payment. Please wait...");

                        MainApplication application = (MainApplication) getApplication();
                        BookingApi bookingApi = application.getBookingApi();
                        Call<InvoiceRep> call = bookingApi.createInvoice(invoiceRep);

                        AuthHttpCallAsyncTask<InvoiceRep> task = new AuthHttpCallAsyncTask<InvoiceRep>(
                                PaymentMethodActivity.this, application, call);
                        task.setCallback(new AuthHttpCallAsyncTask.AuthCallback<InvoiceRep>() {
                            @Override
                            public void onSuccess(InvoiceRep invoiceRep) {

                                // Second stage of the debit flow: the same progress dialog stays
                                // open with a new message and is dismissed only by the token
                                // callbacks.
                                progressDialog.setMessage("Connecting the payment portal...");

                                final MainApplication application = (MainApplication) getApplication();

                                // The token request combines invoice data with the user's auth
                                // token and operator id. new BigDecimal(double) keeps the exact
                                // binary value, so 25000.0 becomes 25000 but a fractional amount
                                // such as 0.1 carries its full binary expansion.
                                TokenGenerateRep request = new TokenGenerateRep();
                                request.setAccessToken(application.getAuthToken());
                                request.setAmount(new BigDecimal(invoiceRep.totalNetAmount.amount));
                                request.setInvoiceId(invoiceRep.invoiceId);
                                request.setInvoiceNumber(invoiceRep.invoiceRefNumber);

                                // Merchant id, key and payment URL are taken from the invoice when
                                // the server returned payment info. Otherwise fixed merchant
                                // strings are sent and no payment URL is set.
                                if (null != invoiceRep.paymentInfoRep) {
                                    request.setMerchantKey(invoiceRep.paymentInfoRep.merchantKey);
                                    request.setMerchantId(invoiceRep.paymentInfoRep.merchantId);
                                    request.setPaymentUrl(invoiceRep.paymentInfoRep.paymentUrl);
                                } else {
                                    request.setMerchantId("YOUR_MERCHANT_ID");
                                    request.setMerchantKey("YOUR_MERCHANT_KEY");
                                }

                                request.setOperatorId(application.getOperatorId());
                                request.setPaymentType(PaymentType.CB_DD.toString());
                                request.setBookingId(bookingId);
                                // invoiceType must be non-null in the invoice response, or
                                // toString throws inside this callback.
                                request.setInvoiceType(invoiceRep.invoiceType.toString());

                                TokenApi paymentApi = application.getPaymentApi();
                                Call<TokenRep> call = paymentApi.generateToken(request);

                                // The plain HTTP task is used here instead of the auth task; the
                                // user's auth token travels inside the request body set above.
                                HttpCallAsyncTask<TokenRep> task = new HttpCallAsyncTask<TokenRep>(
                                        PaymentMethodActivity.this, call);
                                task.setCallback(new HttpCallAsyncTask.HttpCallback<TokenRep>() {
                                    @Override
                                    public void onSuccess(TokenRep tokenRep, Headers headers) {
                                        progressDialog.dismiss();

                                        // The endpoint is used as a prefix and the token is
                                        // appended as is, e.g. a token "abc" gives the endpoint
                                        // followed by "reviewbooking?token=abc".
                                        String url = application.getPaymentEndPoint() + "reviewbooking?"
                                                + "token=" + tokenRep.getToken();

                                        // The tab gets the app's primary color and hides the page
                                        // title; the session may still be null if the Chrome
                                        // service has not connected yet.
                                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
                                        builder.setToolbarColor(ContextCompat.getColor(PaymentMethodActivity.this,
                                                R.color.app_color_primary)).setShowTitle(false);
                                        CustomTabsIntent customTabsIntent = builder.build();
                                        // Opening the tab does not finish this screen, and both
                                        // buttons stay disabled after the launch.
                                        customTabsIntent.launchUrl(PaymentMethodActivity.this, Uri.parse(url));
                                    }

                                    @Override
                                    public void onError(Exception exp) {
                                        // A token failure dismisses the progress dialog, logs the
                                        // stack trace and shows the message, then enables both
                                        // buttons again.
                                        progressDialog.dismiss();
                                        exp.printStackTrace();
                                        AlertDialogHelper.showMessage(PaymentMethodActivity.this, "Payment Error",
                                                exp.getMessage());
                                        payLaterButton.setEnabled(true);
                                        debitButton.setEnabled(true);
                                    }
                                });
                                task.execute();
                            }

                            @Override
                            public void onError(Exception exp) {
                                // An invoice failure ends the flow before any token request; the
                                // user can retry with either button.
                                progressDialog.dismiss();
                                AlertDialogHelper.showMessage(PaymentMethodActivity.this, "Payment Error",
                                        exp.getMessage());
                                payLaterButton.setEnabled(true);
                                debitButton.setEnabled(true);
                            }
                        });
                        task.execute();
                    }
                });


            }

            @Override
            public void onError(Exception exp) {

                // If the agent record cannot be loaded, no payment option is offered; the message
                // layout shows the exception text, or "Null exception" when no exception object
                // was passed.
                setContentView(R.layout.activity_message);

                Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
                if (null != exp) {
                    messageTextView.setText(exp.getMessage());
                } else {
                    messageTextView.setText("Null exception");
                }
            }
        });
        // Starts the agent request; everything else on this screen waits for its callback.
        task.execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        // Returning true makes the inflated common menu visible.
        return true;
    }

    @Override
    protected void onDestroy() {
        // The connection is assigned in bindCustomTabs during onCreate; unbinding and clearing
        // client and session drops this screen's hold on the browser service.
        if (null != connection) {
            unbindService(connection);
            client = null;
            session = null;
            super.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        // The home arrow enabled on the toolbar leads to the same confirmation dialog as the back
        // key, so neither route leaves without confirming.
        if (item.getItemId() == android.R.id.home) {
            showDismissDialog();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
