/*
 * Holds one parsed forecast reply; only latitude and longitude are required, while time zone,
 * elevation and the current, hourly and daily sections may each be null.
 */
package com.dorromex.wm.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WeatherForecastResponse(
    @Json(name = "latitude") val latitude: Double,
    @Json(name = "longitude") val longitude: Double,
    @Json(name = "timezone") val timezone: String?,
    @Json(name = "elevation") val elevation: Double?,
    @Json(name = "current_weather") val currentWeather: CurrentWeatherModel?,
    @Json(name = "hourly") val hourly: HourlyWeatherModel?,
    @Json(name = "daily") val daily: DailyWeatherModel?
)
