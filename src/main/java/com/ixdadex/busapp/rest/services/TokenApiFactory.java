/*
 * Builds a TokenApi the same way BookingApiFactory builds a BookingApi. It uses the caller's
 * interceptor, a 60-second connect timeout, 90-second read and write timeouts, and a Gson
 * converter.
 */
package com.ixdadex.busapp.rest.services;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TokenApiFactory {
    public static GsonBuilder createGson() {
        GsonBuilder gson = new GsonBuilder();
        // Dates are read and written as year-month-day hour:minute.
        gson.setDateFormat("yyyy-MM-dd HH:mm");
        return gson;
    }

    public static TokenApi createTokenApi(String baseUrl, Interceptor interceptor) {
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

        // retrofit.create returns a proxy whose methods build Calls from the TokenApi annotations.
        return retrofit.create(TokenApi.class);
    }
}
