package com.dorromex.wm.data.remote

import com.squareup.moshi.Json

/**
 * current is null when the request names no current fields.
 */
data class AirQualityResponse(
    @Json(name = "current") val current: CurrentAirQuality?
)
