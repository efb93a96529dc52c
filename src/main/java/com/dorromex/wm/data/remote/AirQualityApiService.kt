package com.dorromex.wm.data.remote

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit service for the air-quality endpoint.
 */
interface AirQualityApiService {
    /**
     * The current fields are the eight that CurrentAirQualityJsonAdapter reads.
     */
    @GET("v1/air-quality")
    suspend fun getAirQuality(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("current") current: String =
            "us_aqi,european_aqi,pm10,pm2_5,carbon_monoxide,nitrogen_dioxide,sulphur_dioxide,ozone"
    ): AirQualityResponse
}
