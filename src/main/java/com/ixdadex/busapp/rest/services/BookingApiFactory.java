/*
 * Builds a BookingApi on an OkHttp client that uses the caller's interceptor, fixed timeouts and a
 * Gson converter with a date pattern precise to the minute.
 */
package com.ixdadex.busapp.rest.services;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BookingApiFactory {
    /**
     * Returns the builder rather than a Gson, so callers can add settings before calling create.
     */
    public static GsonBuilder createGson() {
        GsonBuilder gson = new GsonBuilder();
        gson.setDateFormat("yyyy-MM-dd HH:mm");
        return gson;
    }

    public static BookingApi createBookingApi(String baseUrl, Interceptor interceptor) {
        // The interceptor runs on every request this client sends, so any headers it adds apply to
        // all BookingApi calls.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build();

        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(createGson().create());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(gsonConverterFactory)
                .build();

        return retrofit.create(BookingApi.class);
    }
}
