/*
 * Holds one current-weather reading; each @Json name maps a JSON key to the camel-case property,
 * and no property is nullable or defaulted.
 */
package com.dorromex.wm.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CurrentWeatherModel(
  @Json(name = "temperature") val temperature: Double,
  @Json(name = "windspeed") val windSpeed: Double,
  @Json(name = "winddirection") val windDirection: Double,
  @Json(name = "weathercode") val weatherCode: Int,
  @Json(name = "is_day") val isDay: Int,
  @Json(name = "time") val time: String,
)
