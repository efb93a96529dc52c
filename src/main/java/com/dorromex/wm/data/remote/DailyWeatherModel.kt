package com.dorromex.wm.data.remote

import com.squareup.moshi.Json

/**
 * Daily series as parallel lists, one entry per element of time. It has no hand-written adapter,
 * so ApiClient's KotlinJsonAdapterFactory reads it.
 */
data class DailyWeatherModel(
    @Json(name = "time")
    val time: List<String>,

    @Json(name = "weather_code")
    val weatherCode: List<Int>,

    @Json(name = "temperature_2m_max")
    val temperature2mMax: List<Double>,

    @Json(name = "temperature_2m_min")
    val temperature2mMin: List<Double>,

    @Json(name = "sunrise")
    val sunrise: List<String>?,

    @Json(name = "sunset")
    val sunset: List<String>?,

    @Json(name = "precipitation_sum")
    val precipitationSum: List<Double>?,

    @Json(name = "precipitation_probability_max")
    val precipitationProbabilityMax: List<Int>?,

    @Json(name = "wind_speed_10m_max")
    val windSpeed10mMax: List<Double>?,

    @Json(name = "uv_index_max")
    val uvIndexMax: List<Double>?
)
