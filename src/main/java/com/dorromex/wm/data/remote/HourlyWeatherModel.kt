/*
 * Maps the hourly block of a weather JSON response onto typed lists, one property per snake_case
 * key named in @Json. Every list defaults to empty when its key is absent. Only the last eleven
 * lists are nullable, so a JSON null is kept for them but rejected for time, temperature2m and
 * relativeHumidity2m.
 */
package com.dorromex.wm.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter = true makes Moshi use the generated HourlyWeatherModelJsonAdapter instead of
 * reflecting over the properties.
 */
@JsonClass(generateAdapter = true)
data class HourlyWeatherModel(
    @Json(name = "time")
    val time: List<String> = emptyList(),

    @Json(name = "temperature_2m")
    val temperature2m: List<Double> = emptyList(),

    @Json(name = "relative_humidity_2m")
    val relativeHumidity2m: List<Int> = emptyList(),

    @Json(name = "dew_point_2m")
    val dewPoint2m: List<Double>? = emptyList(),

    @Json(name = "apparent_temperature")
    val apparentTemperature: List<Double>? = emptyList(),

    @Json(name = "precipitation_probability")
    val precipitationProbability: List<Int>? = emptyList(),

    @Json(name = "precipitation")
    val precipitation: List<Double>? = emptyList(),

    @Json(name = "rain")
    val rain: List<Double>? = emptyList(),

    @Json(name = "weather_code")
    val weatherCode: List<Int>? = emptyList(),

    @Json(name = "surface_pressure")
    val surfacePressure: List<Double>? = emptyList(),

    @Json(name = "visibility")
    val visibility: List<Double>? = emptyList(),

    @Json(name = "wind_speed_10m")
    val windSpeed10m: List<Double>? = emptyList(),

    @Json(name = "wind_direction_10m")
    val windDirection10m: List<Double>? = emptyList(),

    @Json(name = "uv_index")
    val uvIndex: List<Double>? = emptyList()
)
