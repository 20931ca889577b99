/*
 * Presents a sign-in form whose button is enabled only once both fields hold more than three
 * characters. It sends the entered credentials through the application's booking API on a
 * background task. On an authenticated reply it stores the token in MainApplication, saves the
 * login details and the auto-sign-in choice, then opens MainActivity and closes itself. When the
 * operator wrapper tenant string is non-blank, a skip button leads to the direct-sales screens
 * instead. If auto sign-in was chosen earlier and a saved login exists, onCreate fills both fields
 * from it and clicks the button itself, so the same request path runs without user input.
 */
package com.ixdadex.busapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Headers;

import com.ixdadex.busapp.async.HttpCallAsyncTask;
import com.ixdadex.busapp.data.SavedLogin;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.yeaunglan.R;

import java.io.IOException;

import retrofit2.Call;

public class LoginActivity extends ActionBarActivity {

    public static String TAG = "LoginActivity";

    /**
     * finish() runs after MainActivity is started, so pressing Back from the main screen does not
     * return to this form.
     */
    private void navigateToMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MainApplication app = (MainApplication) getApplication();

        setContentView(R.layout.activity_login);

        // A blank or whitespace-only tenant string skips this block, leaving the skip button with
        // whatever visibility the layout gives it.
        String tenant = getString(R.string.operator_wrapper_api_tenant);
        if(tenant != null && !tenant.trim().isEmpty()) {
            // Show the skip button
            findViewById(R.id.skipLoginButton).setVisibility(View.VISIBLE);
            findViewById(R.id.skipLoginButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // Only the presence of the stored direct-sales token key decides the target
                    // screen: the main direct-sales screen when it exists, the PIN request screen
                    // otherwise.
                    if (app.hasDirectSalesAuthToken()) {
                        intent = new Intent(LoginActivity.this, DirectSalesMainActivity.class);
                    } else {
                        intent = new Intent(LoginActivity.this, DirectSalesPinRequestActivity.class);
                    }
                    // This activity is not finished here, so it stays on the back stack behind the
                    // direct-sales screen.
                    startActivity(intent);
                }
            });
        }

        final EditText emailEditText = (EditText) findViewById(R.id.email_edit_text);
        final EditText passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        final Button signInButton = (Button) findViewById(R.id.sign_in_button);
        final CheckBox autoSignInCheckBox = (CheckBox) findViewById(R.id.auto_sign_in);
        final TextView errorMessage = (TextView) findViewById(R.id.error_message);

        // One watcher serves both fields and re-checks both on every edit, so a change to either
        // field can enable or disable the button.
        TextWatcher textChangeListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, "abc" as the email keeps the button disabled whatever the password
                // is, while "abcd" with a four-character password enables it.
                boolean valid = emailEditText.getText().length() > 3 && passwordEditText.getText().length() > 3;
                signInButton.setEnabled(valid);
            }
        };
        emailEditText.addTextChangedListener(textChangeListener);
        passwordEditText.addTextChangedListener(textChangeListener);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled by the user; each callback dismisses it.
                final ProgressDialog dialog = ProgressDialog.show(LoginActivity.this, "Signing In", "Please wait...", true);
                final String email = emailEditText.getText().toString();
                final String password = passwordEditText.getText().toString();
                CredentialsRep credentials = new CredentialsRep();
                credentials.username = email;
                credentials.password = password;

                // The request passes through the interceptor built in MainApplication.onCreate,
                // which adds the operator id header and any held access token.
                Call<AuthenticationTokenRep> call = app.getBookingApi().authenticate(credentials);
                HttpCallAsyncTask<AuthenticationTokenRep> task = new HttpCallAsyncTask<>(LoginActivity.this, call);
                task.setCallback(new HttpCallAsyncTask.HttpCallback<AuthenticationTokenRep>() {
                    @Override
                    public void onSuccess(AuthenticationTokenRep result, Headers headers) {
                        dialog.dismiss();
                        // A reply that arrives but is not authenticated is shown as a failed
                        // log-in; only onError separates network trouble from other failures.
                        if (result.authenticated) {
                            signInButton.setText("Sign In");
                            // The button stays disabled because the activity is about to finish.
                            signInButton.setEnabled(false);
                            errorMessage.setVisibility(View.GONE);

                            // The token is set before navigating, so requests made from the next
                            // screen already carry it through the interceptor.
                            app.setAuthToken(result.authenticationToken);

                            // The user and location ids come from response headers. If the Userid
                            // header is absent, the saved user id is null, getLastLoggedInUser
                            // later returns null, and auto sign-in will not fire.
                            String userId = headers.get("Userid");
                            String locationId = headers.get("Locationid");
                            SavedLogin savedLogin = new SavedLogin(userId, email, password, locationId);
                            app.saveLastLoggedInUser(savedLogin);
                            // The checkbox state is recorded on every successful login, so signing
                            // in once with it unchecked turns off later auto sign-in.
                            app.setAutoSignIn(autoSignInCheckBox.isChecked());
                            navigateToMain();
                        } else {
                            signInButton.setText("Sign In");
                            signInButton.setEnabled(true);
                            errorMessage.setText("Log-in failed.");
                            errorMessage.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        dialog.dismiss();
                        signInButton.setText("Sign In");
                        signInButton.setEnabled(true);
                        String errorMsg = "Log-in failed";
                        // Any IOException is reported as a lost connection; every other exception
                        // type gets the generic message.
                        if (ex instanceof IOException) {
                            errorMsg = "No internet connection.";
                        }
                        errorMessage.setText(errorMsg);
                        errorMessage.setVisibility(View.VISIBLE);
                    }
                });
                // The button is disabled before the task starts, so a second tap cannot send a
                // parallel request while the first is pending.
                signInButton.setEnabled(false);
                signInButton.setText("Signing-in...");
                errorMessage.setVisibility(View.GONE);
                task.execute();
            }
        });

        // This runs after the listeners are attached, so setting the text lets the watcher update
        // the button and performClick goes through the normal request path above.
        if (app.isAutoSignIn() && app.getLastLoggedInUser() != null) {
            SavedLogin savedLogin = app.getLastLoggedInUser();
            emailEditText.setText(savedLogin.getUserName());
            passwordEditText.setText(savedLogin.getPassword());
            signInButton.performClick();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
