/*
 * Lets a logged-in user change their password. Without an auth token the screen clears the token
 * and opens the login screen. The change button is enabled only when the two new-password fields
 * match and each has more than four characters. A tap sends the current, new and confirmed
 * passwords with the saved user id through HttpCallAsyncTask. On success a new SavedLogin is built
 * from the response headers and the returned password, and the form is swapped for a message box;
 * on failure the fields are cleared and an error line appears.
 */
package com.ixdadex.busapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Headers;

import com.ixdadex.busapp.data.SavedLogin;
import com.ixdadex.busapp.async.HttpCallAsyncTask;
import com.ixdadex.busapp.rest.models.AccountRep;
import com.ixdadex.busapp.yeaunglan.R;

import retrofit2.Call;

public class ChangePasswordActivity extends ActionBarActivity {

    /**
     * The token is cleared before the login screen opens, so that screen starts logged out.
     */
    private void logoutAndShowLogin(){
        MainApplication application = (MainApplication) getApplication();
        application.clearAuthToken();

        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final MainApplication application = (MainApplication) getApplication();


        // finish does not stop this method, so the rest of onCreate still runs after the redirect.
        if(!application.hasAuthToken()){
            logoutAndShowLogin();
        }

         final EditText currentPasswordInput = (EditText)findViewById(R.id.current_password);
         final EditText passwordInput = (EditText)findViewById(R.id.password);
         final EditText confirmPasswordInput = (EditText)findViewById(R.id.confirmed_password);
         final Button changeButton = (Button)findViewById(R.id.change_password_btn);

         // Stays disabled until the text watcher finds valid input.
         changeButton.setEnabled(false);
        final TextView errorMessageView = (TextView) findViewById(R.id.error_message);
        final TextView successMessageView = (TextView) findViewById(R.id.success_message);

         TextWatcher textWatcher = new TextWatcher() {
             @Override
             public void beforeTextChanged(CharSequence s, int start, int count, int after) {
             }

             @Override
             public void onTextChanged(CharSequence s, int start, int before, int count) {
             }

             @Override
             public void afterTextChanged(Editable s) {
                 // "More than 4" means at least five characters: "abcde" in both fields enables
                 // the button, while "abcd" does not. The current password is not watched, so it
                 // can be empty when the button is tapped.
                 boolean passwordsValid = passwordInput.getText().length() > 4 &&
                         confirmPasswordInput.getText().length() > 4 &&
                         passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString());
                 changeButton.setEnabled(passwordsValid);
             }
         };

        passwordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);

         changeButton.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View v) {

                 // Disabled during the request so repeated taps cannot send duplicate change
                 // calls. A failed change empties the fields and leaves it to the text watcher;
                 // every other callback path enables it again.
                 changeButton.setEnabled(false);

                 String password = passwordInput.getText().toString();
                 String confirmedPassword = confirmPasswordInput.getText().toString();
                 String currentPassword = currentPasswordInput.getText().toString();
                 AccountRep accountRequest = new AccountRep();
                 accountRequest.setConfirmedPassword(confirmedPassword);
                 accountRequest.setCurrentPassword(currentPassword);
                 accountRequest.setPassword(password);
                 // The user id comes from the saved last login on the application, not from the
                 // server.
                 accountRequest.setUserId(application.getLastLoggedInUser().getUserId());

                 Call<AccountRep> call =  application.getBookingApi().changePassword(accountRequest);

                 HttpCallAsyncTask<AccountRep> asyncTask = new HttpCallAsyncTask<>(ChangePasswordActivity.this, call);

                 // Dismissed in both callbacks, so every outcome closes it.
                 final ProgressDialog progressDialog = ProgressDialog.show(ChangePasswordActivity.this, "Changing Password",
                         "Please wait...", true);

                 asyncTask.setCallback(new HttpCallAsyncTask.HttpCallback<AccountRep>() {
                     @Override
                     public void onSuccess(AccountRep data, Headers headers) {

                         progressDialog.dismiss();
                         // An HTTP success still counts as failure unless the body is non-null and
                         // isResult is true.
                         if(data != null && data.isResult()){
                             // okhttp header lookup ignores case. A header missing from the reply
                             // gives null, which goes into the saved login unchanged.
                             String userid = headers.get("Userid");
                             String username = headers.get("username");
                             String locationId = headers.get("Locationid");

                             // The saved password is the one the server returns in the body, not
                             // the text that was typed.
                             SavedLogin savedLogin = new SavedLogin(userid, username, data.getPassword(), locationId);
                             application.saveLastLoggedInUser(savedLogin);
                             successMessageView.setText("Password is successfully changed.");
                             successMessageView.setVisibility(View.VISIBLE);
                             errorMessageView.setVisibility(View.GONE);
                             confirmPasswordInput.setText("");
                             currentPasswordInput.setText("");
                             passwordInput.setText("");
                             // Clearing the fields just above fired the watcher, which disabled
                             // the button; this line runs afterwards and enables it again, though
                             // the form is hidden next.
                             changeButton.setEnabled(true);

                             findViewById(R.id.password_change_form).setVisibility(View.GONE);
                             findViewById(R.id.message_box).setVisibility(View.VISIBLE);
                         }else{
                             confirmPasswordInput.setText("");
                             currentPasswordInput.setText("");
                             passwordInput.setText("");
                             errorMessageView.setText("Change password failed.");
                             errorMessageView.setVisibility(View.VISIBLE);
                             changeButton.setEnabled(false);
                             successMessageView.setVisibility(View.GONE);
                         }

                         // Both branches move focus back to the current-password field.
                         currentPasswordInput.requestFocus();
                     }

                     @Override
                     public void onError(Exception exception) {
                         progressDialog.dismiss();
                         changeButton.setEnabled(true);
                         // Clearing the two new-password fields fires the text watcher, which sets
                         // the button from their empty contents.
                         confirmPasswordInput.setText("");
                         currentPasswordInput.setText("");
                         passwordInput.setText("");
                         errorMessageView.setText("Change password failed.");
                         errorMessageView.setVisibility(View.VISIBLE);
                         successMessageView.setVisibility(View.GONE);
                         currentPasswordInput.requestFocus();
                     }
                 });

                 asyncTask.execute();

             }
         });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar gets an empty menu.
        return true;
    }

}
