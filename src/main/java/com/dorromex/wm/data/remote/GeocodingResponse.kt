package com.dorromex.wm.data.remote

import com.squareup.moshi.Json

/**
 * The service leaves out results entirely when no place matches.
 */
data class GeocodingResponse(
    @Json(name = "results") val results: List<GeocodingResult>?
)
