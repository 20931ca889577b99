/*
 * Second step of the direct-sales PIN login. It collects the PIN the user received, sends it with
 * the stored email and PIN hash to the wrapper API, and on an authenticated reply saves the token
 * and email on the application before opening DirectSalesMainActivity. The email and hash come
 * from the launching intent on first creation and from the saved state after recreation.
 * onSaveInstanceState writes them back under the same keys, so they survive a configuration
 * change. The request runs through HttpCallAsyncTask, whose callbacks dismiss the progress dialog
 * and report the outcome with a toast.
 */
package com.ixdadex.busapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.Headers;

import com.ixdadex.busapp.async.HttpCallAsyncTask;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.PinChallengeRep;
import com.ixdadex.busapp.yeaunglan.R;

import retrofit2.Call;

public class DirectSalesPinChallengeActivity extends AppCompatActivity {

    /**
     * Both fields are filled in onCreate from the extras that DirectSalesPinRequestActivity puts
     * on the intent, and both are sent with every PIN submission.
     */
    private String email = null;
    private String pinHash = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_sales_pin_challenge);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Saved state takes precedence over the intent, so values restored after recreation win
        // over the original extras.
        if (savedInstanceState != null) {
            this.email = savedInstanceState.getString("INTENT_KEY_EMAIL");
            this.pinHash = savedInstanceState.getString("INTENT_KEY_PIN_HASH");

        } else {
            final Intent intent = getIntent();

            this.email = intent.getStringExtra("INTENT_KEY_EMAIL");
            this.pinHash = intent.getStringExtra("INTENT_KEY_PIN_HASH");
        }

        final MainApplication application = (MainApplication)getApplication();

        final EditText pinEditText = (EditText) findViewById(R.id.pin_edit_text);
        final Button submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is trimmed, so a whitespace-only entry counts as empty and no request
                // is sent.
                final String pinNumber = pinEditText.getText().toString().trim();
                if (!pinNumber.isEmpty()) {
                    final ProgressDialog dialog = ProgressDialog.show(DirectSalesPinChallengeActivity.this, "Please wait", "Processing...");

                    // contactType is fixed to "email", matching the request step. pinHash echoes
                    // the hash returned when the PIN was requested, so the server can pair this
                    // PIN with that request.
                    final PinChallengeRep req = new PinChallengeRep();
                    req.contactType = "email";
                    req.contactDetail = DirectSalesPinChallengeActivity.this.email;
                    req.pinNumber = pinNumber;
                    req.pinHash = DirectSalesPinChallengeActivity.this.pinHash;

                    final Call<AuthenticationTokenRep> serviceCall = application.getWrapperApi().submitPinChallenge(req);

                    final HttpCallAsyncTask<AuthenticationTokenRep> task = new HttpCallAsyncTask<>(DirectSalesPinChallengeActivity.this, serviceCall);
                    task.setCallback(new HttpCallAsyncTask.HttpCallback<AuthenticationTokenRep>() {
                        @Override
                        public void onSuccess(AuthenticationTokenRep result, Headers headers) {
                            dialog.dismiss();
                            // Only an authenticated reply stores anything. Otherwise the user
                            // stays on this screen with the typed PIN and can submit again.
                            final Boolean authenticated = result.authenticated;
                            if (authenticated) {
                                Toast.makeText(DirectSalesPinChallengeActivity.this, "Successfully authenticated.", Toast.LENGTH_LONG).show();

                                // Save
                                application.setDirectSalesAuthToken(result.authenticationToken);
                                // The token and email are saved before the next activity starts,
                                // so DirectSalesMainActivity can read them from the application.
                                application.setDirectSalesUserEmail(DirectSalesPinChallengeActivity.this.email);

                                // Now go to main activity.
                                DirectSalesPinChallengeActivity.this.finish();

                                // Because finish() was called just above, this PIN screen is not
                                // returned to when the user presses back from the main activity.
                                final Intent intent = new Intent(DirectSalesPinChallengeActivity.this, DirectSalesMainActivity.class);
                                startActivity(intent);

                            } else {
                                Toast.makeText(DirectSalesPinChallengeActivity.this, "PIN success: false", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                            dialog.dismiss();
                            // The exception's message is shown as it is, and the screen stays open
                            // so the user can retry.
                            Toast.makeText(DirectSalesPinChallengeActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                    task.execute();

                    // The dialog is shown again after the task starts; both callbacks dismiss
                    // it.
                    dialog.show();

                } else {
                    // Shown when the trimmed PIN is empty; no dialog is opened and no call is
                    // made.
                    Toast.makeText(DirectSalesPinChallengeActivity.this, "Invalid email", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreate, or the restored email and hash would be
        // null.
        outState.putString("INTENT_KEY_EMAIL", this.email);
        outState.putString("INTENT_KEY_PIN_HASH", this.pinHash);
    }

}
