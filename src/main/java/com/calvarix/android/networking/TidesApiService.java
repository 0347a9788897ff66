package com.calvarix.android.networking;

import com.calvarix.android.data.TideSet;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Tide events of a tide site (base URL R.string.tide_host).
 */
public interface TidesApiService {

    @GET("tides/getTideEventsBySiteName")
    Call<TideSet> getTidesByName(@Query("tideSiteName") String tideName);
}
