/*
 * First step of the direct-sales PIN login. It checks that the typed text is an email address,
 * asks the wrapper API to send a verification PIN there, and on success opens
 * DirectSalesPinChallengeActivity with that email and the PIN hash from the reply. The call runs
 * through HttpCallAsyncTask behind a progress dialog that both callbacks hide. This activity never
 * finishes itself, so it stays beneath the challenge screen on the back stack.
 */
package com.ixdadex.busapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.Headers;

import com.ixdadex.busapp.async.HttpCallAsyncTask;
import com.ixdadex.busapp.rest.models.PinRequestRep;
import com.ixdadex.busapp.yeaunglan.R;

import retrofit2.Call;

public class DirectSalesPinRequestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_sales_pin_request);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final MainApplication application = (MainApplication)getApplication();

        final EditText emailEditText = (EditText) findViewById(R.id.email_edit_text);
        final Button submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is not trimmed, so a leading or trailing space makes the
                // Patterns.EMAIL_ADDRESS match fail and shows "Invalid email".
                final String email = emailEditText.getText().toString();
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    final ProgressDialog dialog = ProgressDialog.show(DirectSalesPinRequestActivity.this, "Please wait", "Processing...");

                    // PinRequestRep serves as both the request body and the response type; the
                    // response is only read for its pinHash.
                    final PinRequestRep req = new PinRequestRep();
                    req.contactType = "email";
                    req.contactDetail = email;

                    final Call<PinRequestRep> serviceCall = application.getWrapperApi().requestPin(req);

                    final HttpCallAsyncTask<PinRequestRep> task = new HttpCallAsyncTask<>(DirectSalesPinRequestActivity.this, serviceCall);
                    task.setCallback(new HttpCallAsyncTask.HttpCallback<PinRequestRep>() {
                        @Override
                        public void onSuccess(PinRequestRep result, Headers headers) {
                            dialog.hide();
                            Toast.makeText(DirectSalesPinRequestActivity.this, "Verification PIN is now sent to your email.", Toast.LENGTH_LONG).show();

                            final Intent intent = new Intent(DirectSalesPinRequestActivity.this, DirectSalesPinChallengeActivity.class);
                            // These extra keys must match the ones DirectSalesPinChallengeActivity
                            // reads. result.pinHash is sent back by the challenge step together
                            // with the PIN.
                            intent.putExtra("INTENT_KEY_EMAIL", email);
                            intent.putExtra("INTENT_KEY_PIN_HASH", result.pinHash);
                            startActivity(intent);
                        }

                        @Override
                        public void onError(Exception exception) {
                            dialog.hide();
                            // On failure the user stays on this screen with the email still typed
                            // in and can tap submit again.
                            Toast.makeText(DirectSalesPinRequestActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });

                    task.execute();

                    // Shown again after the task starts; each callback hides it when the call
                    // completes.
                    dialog.show();
                } else {
                    Toast.makeText(DirectSalesPinRequestActivity.this, "Invalid email", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

}
