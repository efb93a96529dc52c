/*
 * Declares one suspending Retrofit call that fetches a forecast for a latitude and longitude pair
 * and returns it parsed as WeatherForecastResponse; every other query parameter has a default, so
 * callers usually pass only the coordinates.
 */
package com.dorromex.wm.data.remote

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit service for the weather forecast endpoint.
 */
interface WeatherApiService {
    /**
     * The hourly and daily defaults are each one comma-separated list of variable names, sent as a
     * single query value.
     */
    @GET("v1/forecast")
    suspend fun getForecast(
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("current_weather") currentWeather: Boolean = true,
        @Query("hourly") hourly: String =
            "temperature_2m,relative_humidity_2m,dew_point_2m,apparent_temperature," +
                "precipitation_probability,precipitation,rain,weather_code,surface_pressure," +
                "visibility,wind_speed_10m,wind_direction_10m,uv_index",
        @Query("daily") daily: String =
            "weather_code,temperature_2m_max,temperature_2m_min,apparent_temperature_max," +
                "apparent_temperature_min,sunrise,sunset,precipitation_sum," +
                "precipitation_probability_max,wind_speed_10m_max,uv_index_max",
        @Query("timezone") timezone: String = "auto"
    ): WeatherForecastResponse
}
