/*
 * Immutable holder for one air quality reading: an integer AQI with its text category, pollutant
 * values as Doubles, and pollen, mold and UV guidance as display strings.
 */
package com.dorromex.wm.data.model

/**
 * Every parameter has a default, so a no-argument call builds a fully populated instance, and
 * copy() can override single fields.
 */
data class AirQualityDetailedBreakdown(
    val aqi: Int = 42,
    val aqiCategory: String = "Good",
    val pm2_5: Double = 10.4,
    val pm10: Double = 22.1,
    val o3: Double = 48.0,
    val no2: Double = 14.2,
    val so2: Double = 4.8,
    val co: Double = 0.5,
    val treePollen: String = "Low",
    val grassPollen: String = "Moderate",
    val ragweedPollen: String = "Low",
    val moldLevel: String = "Low",
    val uvAdvice: String = "Moderate protection required. Wear sunglasses & SPF 30+.",
    val peakUvWindow: String = "11:30 AM - 02:30 PM"
)
