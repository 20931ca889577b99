/*
 * Runs one Retrofit call off the main thread and makes sure an authentication token is in place
 * before or after it. Without a stored token it first authenticates with the last saved login and
 * the installation id, stores the token, then runs the call. With a token it runs the call and, on
 * a 401 or 403, re-authenticates once and retries a clone. The outcome is left in the result and
 * in lastException, which onPostExecute hands to the callback on the main thread, and
 * AuthDialogCallback turns errors into alert dialogs.
 */
package com.ixdadex.busapp.async;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.ixdadex.busapp.MainApplication;
import com.ixdadex.busapp.data.SavedLogin;
import com.ixdadex.busapp.rest.models.AuthenticationTokenRep;
import com.ixdadex.busapp.rest.models.CredentialsRep;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.yeaunglan.R;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class AuthHttpCallAsyncTask<T> extends
        AsyncTask<String, String, T> {
    public static String TAG =
            "AuthHttpCallAsyncTask";
    private MainApplication app;
    private Context context;
    private Call<T> call;
    private AuthCallback listener;
    /**
     * Cleared at the start of each background run and set by every failure path, so onPostExecute
     * can report it.
     */
    private Exception lastException = null;

    public AuthHttpCallAsyncTask(Context context,
                                 MainApplication app, Call<T> call) {
        this.context = context;
        this.app = app;
        this.call = call;
    }

    /**
     * Pairs the errorCode header with the localized or header-supplied message; when the header is
     * absent the code is null.
     */
    private ErrorCodeException buildErrorException(
            Response response) {
        String errCode = response.headers().get
                ("errorCode");
        String errMsg = resolveErrorMessage(response);
        return new ErrorCodeException(errCode, errMsg);
    }

    private Call<AuthenticationTokenRep>
    buildAuthCall() {
        // A saved login is required here; its credentials and the installation id go into a fresh
        // authenticate request on each call.
        SavedLogin user = app.getLastLoggedInUser();
        CredentialsRep credentialsRep = new CredentialsRep();
        credentialsRep.username = user.getUserName();
        credentialsRep.password = user.getPassword();
        credentialsRep.appId = app.getOrCreateInstallationId();

        return app.getBookingApi().authenticate(credentialsRep);
    }

    private boolean isAuthError(int statusCode) {
        // Only these two codes count as token problems; other 4xx codes are handled as client
        // errors.
        if (statusCode == 401 || statusCode == 403) {
            return true;
        }
        return false;
    }

    private String fetchAuthToken() throws Exception{
        // Runs synchronously on the calling thread; a non-2xx reply throws, and runInBackground
        // catches that and reports it as the failure.
        Response<AuthenticationTokenRep> authResponse = buildAuthCall().execute();
        if (authResponse.isSuccessful()) {
            return authResponse.body().authenticationToken;
        }
        throw new Exception("Failed to authenticate");
    }

    private String resolveErrorMessage(Response response) {
        // Known error codes map to app string resources; any other code falls back to the
        // errorMessage header, which may be null.
        if ("PS_BS_00001".equals(response.headers().get("errorCode"))) {
            return context.getResources().getString(R.string.PS_BS_00001);
        } else if ("TK_RS_00002".equals(response.headers().get("errorCode"))) {
            return context.getResources().getString(R.string.TK_RS_00002);
        } else if ("TK_BS_00013".equals(response.headers().get("errorCode"))) {
            return context.getResources().getString(R.string.TK_BS_00013);
        } else if ("TK_BS_00010".equals(response.headers().get("errorCode"))) {
            return context.getResources().getString(R.string.TK_BS_00010);
        } else if ("TK_BS_00001".equals(response.headers().get("errorCode"))) {
            return context.getResources().getString(R.string.TK_BS_00001);
        }
        return response.headers().get("errorMessage");
    }

    private boolean isClientError(int statusCode) {
        // Example: 404 and 422 match, while 500 and 302 do not.
        return statusCode >= 400 && statusCode < 500;
    }

    protected T runInBackground(String... parm) {
        T result = null;
        lastException = null;
        try {
            // With a token the call runs first and only an auth failure triggers a refresh;
            // without one the token is fetched before the call is made.
            if(app.hasAuthToken()) {
                Response<T> response = call.execute();
                if (response.isSuccessful()) {
                    result = response.body();
                } else if (isAuthError(response.code())) {
                    //auth error, try to refresh token and retry call
                    String authToken = fetchAuthToken();
                    app.setAuthToken(authToken);
                    // A Retrofit Call can be executed only once, so the retry runs a clone of the
                    // same request. Only one retry is made, and a second failure records just the
                    // status code as the message.
                    Response<T> retryResponse = call.clone().execute();
                    if (retryResponse.isSuccessful()) {
                        result = retryResponse.body();
                    } else {
                        lastException = new Exception("" + retryResponse.code());
                    }
                } else if (isClientError(response.code())) {
                    lastException = buildErrorException(response);
                } else {
                    // Any other status, such as 500, uses the error body text as the message.
                    lastException = new Exception(response.errorBody().string());
                }
            } else {
                String authToken = fetchAuthToken();
                app.setAuthToken(authToken);
                // On this path a 401 or 403 is not retried; it falls into the client-error branch
                // below.
                Response<T> response = call.execute();
                if (response.isSuccessful()) {
                    result = response.body();
                } else if (isClientError(response.code())) {
                    lastException = buildErrorException(response);
                } else{
                    lastException = new Exception("Error code: " + response.code());
                }
            }
        } catch (Exception e) {
            // Network, authentication and conversion failures all end here, with result left null.
            lastException = e;
            e.printStackTrace();
        }
        return result;
    }

    public void setCallback(AuthCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected T doInBackground(String... parm) {
        return runInBackground(parm);
    }

    @Override
    protected void onPostExecute(T result) {
        // A successful call whose body is null records no exception, so neither callback method
        // runs.
        if (!isCancelled()) {
            if (result != null) {
                this.listener.onSuccess(result);
            } else if (lastException != null) {
                this.listener.onError(lastException);
            }

        }
    }

    public interface AuthCallback<T> {
        public void onSuccess(T result);

        public void onError(Exception e);
    }

    public static abstract class AuthDialogCallback<T> implements AuthCallback<T> {
        private Activity activity;

        public AuthDialogCallback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onError(Exception e) {
            if (e instanceof ErrorCodeException) {
                ErrorCodeException errorCodeException = (ErrorCodeException) e;
                AlertDialogHelper.showMessage(this.activity, "Error", errorCodeException.getErrorMessage());
            } else if (e instanceof IOException) {
                AlertDialogHelper.showMessage(this.activity, "No Connection", "Cannot connect to " +
                        "internet.");
            } else {
                AlertDialogHelper.showMessage(this.activity, "Service Error", e.getMessage());
            }
        }
    }
}
