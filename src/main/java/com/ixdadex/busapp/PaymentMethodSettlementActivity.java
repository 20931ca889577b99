/*
 * Settles several bookings at once by direct debit. onCreate shows the amount passed in the
 * BOOKING_AMOUNT extra, and a tap on the debit button runs initiatePayment for the booking list
 * held by the application. initiatePayment creates one invoice covering every booking id in that
 * list, sends the invoice data to the payment service for a token, and opens the settlement review
 * page in a Chrome Custom Tab whose session bindCustomTabs prepares in onCreate. A single progress
 * dialog spans both network steps and is dismissed by whichever callback ends the chain.
 */
package com.ixdadex.busapp;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Headers;

import com.ixdadex.busapp.async.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.async.HttpCallAsyncTask;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.CreditSummaryRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.rest.models.PaymentInfoRep;
import com.ixdadex.busapp.rest.models.PaymentType;
import com.ixdadex.busapp.rest.models.TokenGenerateRep;
import com.ixdadex.busapp.rest.models.TokenRep;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.widgets.CustomFontTextView;
import com.ixdadex.busapp.yeaunglan.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import retrofit2.Call;

public class PaymentMethodSettlementActivity extends ActionBarActivity {

    /**
     * Custom Tabs session created once the Chrome service connects; it is null until then and is
     * passed as it is to the tab builder.
     */
    private CustomTabsSession session;
    private CustomTabsClient client;
    private CustomTabsServiceConnection connection;
    private CustomFontTextView debitButton = null;

    /**
     * On connection it keeps the client, warms up the browser and opens a session; on disconnect
     * only the client is cleared. If the bind fails, session stays null.
     */
    private void bindCustomTabs() {
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                client = customTabsClient;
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
     * Runs invoice creation and then token generation in a chain, each step starting only from the
     * previous step's success callback. The indeterminate progress dialog opened here stays up
     * across both requests.
     */
    public void initiatePayment(final BookingInfoListRep bookingInfoList, final int amountToPay){
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Payment", "Initiating...", true);

        InvoiceRep invoiceRep = new InvoiceRep();
        // The invoice shares the booking list's id list object, so every id in it is billed on one
        // invoice.
        invoiceRep.bookingIdList = bookingInfoList.bookingInfoIdList;
        invoiceRep.paymentInfoRep = new PaymentInfoRep();
        invoiceRep.paymentInfoRep.paymentType = PaymentType.CB_DD;

        // The toast shows how many ids are being invoiced, e.g. three ids give "Bookings : 3".
        Toast.makeText(this, "Going to generate invoice. Bookings : " + invoiceRep.bookingIdList.size(), Toast.LENGTH_LONG).show();

        final MainApplication application = (MainApplication) getApplication();
        Call<InvoiceRep> call = application.getBookingApi().createInvoice(invoiceRep);

        AuthHttpCallAsyncTask<InvoiceRep> task = new AuthHttpCallAsyncTask<InvoiceRep>(
                this, application, call);
        task.setCallback(new AuthHttpCallAsyncTask.AuthCallback<InvoiceRep>() {
            @Override
            public void onSuccess(InvoiceRep invoiceRep) {

                progressDialog.setMessage("Connecting to payment portal...");

                TokenGenerateRep request = new TokenGenerateRep();
                request.setAccessToken(application.getAuthToken());
                request.setAmount(new BigDecimal(invoiceRep.totalNetAmount.amount));
                request.setInvoiceId(invoiceRep.invoiceId);
                request.setInvoiceNumber(invoiceRep.invoiceRefNumber);
                // paymentInfoRep is read without a null check, so the invoice response must
                // include payment info, or this callback throws.
                request.setMerchantId(invoiceRep.paymentInfoRep.merchantId);
                request.setMerchantKey(invoiceRep.paymentInfoRep.merchantKey);
                request.setPaymentUrl(invoiceRep.paymentInfoRep.paymentUrl);
                request.setOperatorId(application.getOperatorId());
                request.setPaymentType(PaymentType.CB_DD.toString());
                request.setInvoiceType(invoiceRep.invoiceType.toString());

                Call<TokenRep> call = application.getPaymentApi().generateToken(request);

                HttpCallAsyncTask<TokenRep> task = new HttpCallAsyncTask<TokenRep>(
                        PaymentMethodSettlementActivity.this, call);
                task.setCallback(new HttpCallAsyncTask.HttpCallback<TokenRep>() {
                    @Override
                    public void onSuccess(TokenRep tokenRep, Headers headers) {
                        progressDialog.dismiss();

                        // The page gets the number of booking entries and the token, e.g. 3
                        // bookings and token "abc" give the endpoint followed by
                        // "reviewsettlement?num-bookings=3&token=abc".
                        String url = application.getPaymentEndPoint() + "reviewsettlement?"
                                + "num-bookings="+ bookingInfoList.bookingInfoRepList.size()+
                                "&token=" + tokenRep.getToken();

                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
                        builder.setToolbarColor(ContextCompat.getColor(PaymentMethodSettlementActivity.this,
                                R.color.app_color_primary)).setShowTitle(false);
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(PaymentMethodSettlementActivity.this, Uri.parse(url));
                    }

                    @Override
                    public void onError(Exception exp) {
                        // A token failure closes the progress dialog, prints the exception to
                        // standard output and its stack trace, then shows the message.
                        progressDialog.dismiss();
                        System.out.println(exp);
                        exp.printStackTrace();
                        AlertDialogHelper.showMessage(PaymentMethodSettlementActivity.this, "Payment Error",
                                exp.getMessage());
                    }
                });
                task.execute();
            }

            @Override
            public void onError(Exception exp) {
                // An invoice failure ends the chain before any token request is made.
                progressDialog.dismiss();
                AlertDialogHelper.showMessage(PaymentMethodSettlementActivity.this, "Generate Invoice Error ",
                        exp.getMessage());
            }
        });
        task.execute();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method_settlement);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bindCustomTabs();

        // A missing BOOKING_AMOUNT extra falls back to 0.0; an amount of 125000.0 is shown as "To
        // settle, pay amount: MMK 125,000".
        double bookingAmount = getIntent().getDoubleExtra("BOOKING_AMOUNT", 0.0);

        MainApplication application = (MainApplication) getApplication();
        // The booking list is expected to be stored on the application before this screen starts;
        // it must be non-null because its deposit account is read on the next line.
        final BookingInfoListRep bookingInfoList = application.getBookingInfoList();

        CreditSummaryRep creditSummaryRep = bookingInfoList.depositAccountRep;

        DecimalFormat formatter = new DecimalFormat("###,###");

        TextView messageView = (TextView) findViewById(R.id.paymentInfoMessage);
        messageView.setText("To settle, pay amount: MMK " + formatter.format(bookingAmount));

        debitButton = (CustomFontTextView) findViewById(R.id.debit2);
        debitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getInt returns 0 when the intent has extras but no "amountToPay" key.
                int amountToPay = PaymentMethodSettlementActivity.this.getIntent().getExtras().getInt("amountToPay");

                PaymentMethodSettlementActivity.this.initiatePayment(bookingInfoList, amountToPay);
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
        // Every item, the home arrow included, goes straight to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
