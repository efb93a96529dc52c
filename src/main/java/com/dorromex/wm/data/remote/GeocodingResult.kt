package com.dorromex.wm.data.remote

import com.squareup.moshi.Json

/**
 * One place found by name; country and admin1 are absent for some places.
 */
data class GeocodingResult(
    @Json(name = "name") val name: String,
    @Json(name = "latitude") val latitude: Double,
    @Json(name = "longitude") val longitude: Double,
    @Json(name = "country") val country: String?,
    @Json(name = "admin1") val admin1: String?
)
