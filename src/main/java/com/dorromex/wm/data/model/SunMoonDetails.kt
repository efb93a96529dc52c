/*
 * Holds one set of sun and moon readings, mostly as ready-to-show text, and every field has a
 * default so an instance can be built with no arguments.
 */
package com.dorromex.wm.data.model

/**
 * Being a data class, copy can replace single fields, and equality compares every field.
 */
data class SunMoonDetails(
    val sunProgress: Float = 0.55f,
    val sunrise: String = "06:12 AM",
    val sunset: String = "06:48 PM",
    val dawn: String = "05:48 AM",
    val dusk: String = "07:12 PM",
    val goldenHour: String = "06:05 PM",
    val daylightDuration: String = "12h 36m",
    val daylightRemaining: String = "Sunset in 3h 15m",
    
    val moonPhaseName: String = "Waxing Gibbous",
    val moonPhaseStage: Int = 3,
    val moonIlluminationPct: Int = 82,
    val moonrise: String = "04:30 PM",
    val moonset: String = "05:15 AM",
    val nextFullMoon: String = "In 4 Days"
)
