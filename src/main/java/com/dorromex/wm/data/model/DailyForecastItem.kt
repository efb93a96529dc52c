/*
 * Holds one day's forecast as a data class with value equality and copy(); only the two moon phase
 * fields may be omitted, and then take fixed defaults.
 */
package com.dorromex.wm.data.model

data class DailyForecastItem(
    val date: String,
    val dayName: String,
    val weatherCode: Int,
    val maxTemp: Double,
    val minTemp: Double,
    val precipitationProb: Int,
    val precipitationSum: Double,
    val maxWindSpeed: Double,
    val maxUvIndex: Double,
    val sunrise: String,
    val sunset: String,
    val moonPhaseName: String = "Waxing Gibbous",
    val moonPhaseProgress: Float = 0.75f
)
