package com.ixdadex.busapp.rest;

import b.ab;
import b.t;
import b.w;
import b.z;

import com.google.gson.GsonBuilder;
import com.ixdadex.busapp.MainApplication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BusApiFactory {

    /**
     * Dates in JSON bodies use the "yyyy-MM-dd HH:mm" pattern and carry no seconds or zone.
     */
    public static GsonBuilder createGson() {
        GsonBuilder gson = new GsonBuilder();
        gson.setDateFormat("yyyy-MM-dd HH:mm");
        return gson;
    }

    public static BusApi createBusApi(String baseUrl, MainApplication application) {

        // Adds the bearer token to each request when one is available.
        t interceptor = new t() {
            @Override
            public ab a(a chain) throws IOException {
                z request = chain.a();

                z.a builder = request.e();
                if (application.hasDirectSalesAuthToken()) {
                    String token = application.getDirectSalesAuthToken();
                    builder.b("Authorization", "Bearer " + token);
                }
                request = builder.a();
                return chain.a(request);
            }
        };

        // Builds the client with the interceptor and timeout calls of 60, 90 and 90 seconds.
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

        BusApi service = retrofit.create(BusApi.class);
        return service;
    }
}
