package com.dorromex.wm.data.remote

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit service for the city search endpoint.
 */
interface GeocodingApiService {
    @GET("v1/search")
    suspend fun searchCity(@Query("name") name: String): GeocodingResponse
}
