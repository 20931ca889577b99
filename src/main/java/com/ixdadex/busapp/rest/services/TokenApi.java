/*
 * Declares one Retrofit call that posts a TokenGenerateRep to temporarytokens and returns a
 * TokenRep.
 */
package com.ixdadex.busapp.rest.services;

import com.ixdadex.busapp.rest.models.TokenGenerateRep;
import com.ixdadex.busapp.rest.models.TokenRep;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface TokenApi {
    @POST("temporarytokens")
    Call<TokenRep> generateToken(@Body TokenGenerateRep tokenGenerateRep);
}
