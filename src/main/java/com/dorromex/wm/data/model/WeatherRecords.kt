package com.dorromex.wm.data.model

/**
 * Standardized set of weather records and historical statistics.
 */
data class WeatherRecords(
    val recordHigh: Double = 38.5,
    val recordHighYear: Int = 2019,
    val recordLow: Double = -2.1,
    val recordLowYear: Int = 1996,
    val historicalAvgHigh: Double = 28.0,
    val historicalAvgLow: Double = 19.5,
    val barometerTendency: String = "Rising Steadily (+1.2 hPa)",
    val airDensity: String = "1.225 kg/m³"
)
