package com.dorromex.wm.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Shared Moshi and the Retrofit services of the three Open-Meteo hosts. Each base URL is the
 * public host unless the system property wm.forecast.url, wm.airquality.url or wm.geocoding.url
 * names another (ending in '/'); they are read once, when this object is first used.
 */
object ApiClient {
    /**
     * KotlinJsonAdapterFactory comes last. For a @JsonClass(generateAdapter = true) class it still
     * returns the hand-written <Name>JsonAdapter; any other Kotlin class is read by reflection.
     */
    val moshi: Moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

    val weatherApi: WeatherApiService =
        retrofit("wm.forecast.url", "https://api.open-meteo.com/").create(WeatherApiService::class.java)

    val airQualityApi: AirQualityApiService =
        retrofit("wm.airquality.url", "https://air-quality-api.open-meteo.com/").create(AirQualityApiService::class.java)

    val geocodingApi: GeocodingApiService =
        retrofit("wm.geocoding.url", "https://geocoding-api.open-meteo.com/").create(GeocodingApiService::class.java)

    private fun retrofit(property: String, defaultUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty(property) ?: defaultUrl)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
}
