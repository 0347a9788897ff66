/*
 * Retrofit interface: getConfig fetches the fixed config JSON into WfApiConfig, and postInstallID
 * sends a form-encoded POST with the adid and wf_token fields and reads the reply as a String.
 */
package com.calvarix.android.networking;

import com.calvarix.android.data.WfApiConfig;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The remote config (base URL R.string.config_url) and the install-id post (base URL
 * R.string.AdjustIDUrl).
 */
public interface WfConfigApiService {

    @GET("config/calvarix-android.json")
    Call<WfApiConfig> getConfig();

    /** Links the install's attribution id to the signed-in account's token. */
    @FormUrlEncoded
    @POST("adjust/install_id")
    Call<String> postInstallID(@Field("adid") String adid, @Field("wf_token") String token);
}
