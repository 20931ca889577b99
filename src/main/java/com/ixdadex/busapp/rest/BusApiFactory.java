/*
 * Builds a BusApi on an OkHttp client that has an authorization interceptor, fixed timeouts and a
 * Gson converter. The interceptor asks the application for the token on every request, so a token
 * stored after creation is used without rebuilding the API.
 */
package com.ixdadex.busapp.rest;

import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.google.gson.GsonBuilder;
import com.ixdadex.busapp.MainApplication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BusApiFactory {

    public static GsonBuilder createGson() {
        GsonBuilder gson = new GsonBuilder();
        // Date fields are both parsed and written with this pattern, which carries the day and the
        // minute but no seconds.
        gson.setDateFormat("yyyy-MM-dd HH:mm");
        return gson;
    }

    public static BusApi createBusApi(String baseUrl, MainApplication application) {

        // Adds the bearer token to each request when one is available.
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                Request.Builder builder = request.newBuilder();
                // Without a token the request goes out unchanged. addHeader appends rather than
                // replaces, so an Authorization header already on the request would remain
                // alongside the new one.
                if (application.hasDirectSalesAuthToken()) {
                    String token = application.getDirectSalesAuthToken();
                    builder.addHeader("Authorization", "Bearer " + token);
                }
                request = builder.build();
                return chain.proceed(request);
            }
        };

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build();

        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(createGson().create());
        // Retrofit requires the baseUrl to end with a slash.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(gsonConverterFactory)
                .build();

        return retrofit.create(BusApi.class);
    }
}
