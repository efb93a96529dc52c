package com.dorromex.wm.data.preferences

/**
 * Global application configurations.
 */
data class AppSettings(
    val tempUnit: String = "C",
    val windUnit: String = "km/h",
    val precipUnit: String = "mm",
    val pressureUnit: String = "hPa",
    val isBatterySaverEnabled: Boolean = false,
    val refreshIntervalMinutes: Int = 30,
    val isSevereAlertsPushEnabled: Boolean = true,
    val isCommuteBriefingEnabled: Boolean = true,
    val selectedLocationId: String = "default"
)
