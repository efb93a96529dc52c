/*
 * Holds one hour's forecast as a data class; isCurrentHour defaults to false, and the last four
 * fields take fixed defaults when omitted.
 */
package com.dorromex.wm.data.model

data class HourlyForecastItem(
    val time: String,
    val hourDisplay: String,
    val temp: Double,
    val weatherCode: Int,
    val precipitationProb: Int,
    val precipitationAmount: Double,
    val windSpeed: Double,
    val uvIndex: Double,
    val isCurrentHour: Boolean = false,
    val humidity: Int = 50,
    val pressure: Double = 1013.25,
    val cloudCover: Int = 20,
    val windDirection: Int = 0
)
