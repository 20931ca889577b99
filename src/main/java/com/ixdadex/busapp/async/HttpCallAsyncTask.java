/*
 * Runs one Retrofit call on a background thread without any token handling and reports the outcome
 * on the main thread through an HttpCallback. A 2xx reply passes its body and headers to
 * onSuccess. A 401 or 403 becomes an AuthenticationFailedException, any other code becomes a plain
 * exception holding the code, and thrown errors are passed on as they are.
 */
package com.ixdadex.busapp.async;

import android.content.Context;
import android.os.AsyncTask;

import okhttp3.Headers;

import retrofit2.Call;

public class HttpCallAsyncTask<T> extends
        AsyncTask<String, String, T> {
    public static String TAG =
            "HttpCallAsyncTask";
    private Context context;
    private Call<T> call;
    /**
     * Filled only from successful responses and stays null otherwise.
     */
    private Headers headers = null;
    private Exception lastException = null;
    private HttpCallback callback;

    public HttpCallAsyncTask(Context context,
                             Call<T> call) {
        this.context = context;
        this.call = call;
    }

    protected T runInBackground(String... parm) {
        T result = null;
        lastException = null;
        try {
            retrofit2.Response<T> response =
                    call.execute();
            if (response.isSuccessful()) {
                headers = response.headers();
                result = response.body();
            } else if (response.code() == 401 || response.code() == 403) {
                lastException = new AuthenticationFailedException(response.code());
            } else {
                // The message is only the status number, e.g. "404".
                lastException = new Exception("" + response.code());
            }
        } catch (Exception e) {
            lastException = e;
        }
        return result;
    }

    public void setCallback(HttpCallback
                                    callback) {
        this.callback = callback;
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
        if (!isCancelled()) {
            // A recorded exception takes precedence; otherwise onSuccess runs even when the body
            // is null.
            if (lastException != null) {
                this.callback.onError
                        (lastException);
            } else {
                this.callback.onSuccess
                        (result, headers);
            }
        }
    }

    public interface HttpCallback<T> {
        public void onSuccess(T result,
                              Headers headers);

        public void onError(Exception e);
    }
}
