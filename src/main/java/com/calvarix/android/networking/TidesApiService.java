/*
 * Retrofit interface for the tide server: each method sends a GET to its path with its parameters
 * as query strings and returns a Call, parsed into TideSet or TideSiteSet, that the caller runs.
 */
package com.calvarix.android.networking;

import com.calvarix.android.data.TideSet;
import com.calvarix.android.data.TideSiteSet;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Tide sites and their events (base URL R.string.tide_host).
 */
public interface TidesApiService {

    @GET("tides/getTideEventsBySiteName")
    Call<TideSet> getTidesByName(@Query("tideSiteName") String tideName);

    /** The tide sites near a position, nearest first, their distances in unitsDistance. */
    @GET("tides/getTideSitesByLatLon")
    Call<TideSiteSet> getTideSitesByLatLon(@Query("lat") double lat, @Query("lon") double lon,
                                           @Query("units_distance") String unitsDistance);
}
