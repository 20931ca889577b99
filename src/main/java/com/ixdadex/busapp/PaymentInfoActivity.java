/*
 * Submits a pay-now payment for the invoice and transaction ids passed in the intent and reports
 * the payment id or the error in a toast. Both Back and the toolbar home button ask for
 * confirmation, and only Yes finishes the activity.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ixdadex.busapp.async.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.rest.models.PaymentInfoRep;
import com.ixdadex.busapp.rest.models.PaymentInfoType;
import com.ixdadex.busapp.rest.models.PaymentType;
import com.ixdadex.busapp.yeaunglan.R;

import retrofit2.Call;

public class PaymentInfoActivity extends ActionBarActivity {
    /**
     * Yes finishes the activity; No has no listener, so it only closes the dialog.
     */
    private void showDismissDialog(){
        new AlertDialog.Builder(this)
                .setTitle("Dismiss the current selection?")
                .setMessage("Your current selection will be dismissed.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }})

                .setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onBackPressed(){
        // Replaces the default back behaviour, so leaving by Back always goes through the dialog.
        showDismissDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        String subtitle = "<small>" + getString(R.string.app_name) + "</small>";
        toolbar.setSubtitle(Html.fromHtml(subtitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra reads as null and is put into the payment request unchanged.
        final String invoiceId = getIntent().getStringExtra("INVOICE_ID");
        final String transactionId = getIntent().getStringExtra("INTENT_KEY_PAYMENT_TRANSACTION_ID");

        Button btnSubmit = (Button) findViewById(R.id.submitPayment);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the request is sent; each tap sends a new request.
                Toast.makeText(PaymentInfoActivity.this, "Invoice ID : " + invoiceId, Toast.LENGTH_LONG).show();

                PaymentInfoRep paymentInfoRep = new PaymentInfoRep();
                paymentInfoRep.invoiceId = invoiceId;
                paymentInfoRep.transactionId = transactionId;
                // Payment type and info type are fixed here; only the two ids vary between
                // requests.
                paymentInfoRep.paymentType = PaymentType.CB_DD;
                paymentInfoRep.paymentInfoType = PaymentInfoType.PAY_NOW;

                final MainApplication application = (MainApplication) getApplication();
                Call<PaymentInfoRep> call = application.getBookingApi().createPayment(paymentInfoRep);

                final AuthHttpCallAsyncTask<PaymentInfoRep> async
                        = new AuthHttpCallAsyncTask<PaymentInfoRep>(PaymentInfoActivity.this, application, call);
                async.setCallback(new AuthHttpCallAsyncTask.AuthCallback<PaymentInfoRep>() {
                    @Override
                    public void onSuccess(PaymentInfoRep response) {
                        // Success only shows a toast; the activity stays open.
                        Toast.makeText(PaymentInfoActivity.this, "Your booking is confirmed. Payment ID : " + response.paymentInfoId, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(Exception ex) {
                        Toast.makeText(PaymentInfoActivity.this, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                async.execute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_payment_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        if (id == android.R.id.home) {
            // Home goes to the dismiss dialog instead of the default up navigation, and the item
            // counts as handled.
            showDismissDialog();
        } else { return super.onOptionsItemSelected(item);}

        return true;
    }
}
