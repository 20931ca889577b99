package com.ixdadex.busapp.rest.services;

import b.t;
import b.w;

import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BookingApiFactory {
    public static GsonBuilder createGson() {
        GsonBuilder gson = new GsonBuilder();
        gson.setDateFormat("yyyy-MM-dd HH:mm");
        return gson;
    }

    /**
     * The caller supplies the interceptor, and timeouts match the other factories.
     */
    public static BookingApi createBookingApi(String baseUrl, t interceptor) {
        w client = new w.a()
                .a(interceptor)
                .a(60, TimeUnit.SECONDS)
                .b(90, TimeUnit.SECONDS)
                .c(90, TimeUnit.SECONDS)
                .a();

        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(createGson().create());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(gsonConverterFactory)
                .build();

        BookingApi service = retrofit.create(BookingApi.class);
        return service;
    }
}
