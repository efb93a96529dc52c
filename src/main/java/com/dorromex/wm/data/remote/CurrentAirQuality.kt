package com.dorromex.wm.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every value is nullable with a null default, so a key the service leaves out reads as null.
 */
@JsonClass(generateAdapter = true)
data class CurrentAirQuality(
    @Json(name = "us_aqi") val usAqi: Int? = null,
    @Json(name = "european_aqi") val europeanAqi: Int? = null,
    @Json(name = "pm10") val pm10: Double? = null,
    @Json(name = "pm2_5") val pm25: Double? = null,
    @Json(name = "carbon_monoxide") val carbonMonoxide: Double? = null,
    @Json(name = "nitrogen_dioxide") val nitrogenDioxide: Double? = null,
    @Json(name = "sulphur_dioxide") val sulphurDioxide: Double? = null,
    @Json(name = "ozone") val ozone: Double? = null,
)
