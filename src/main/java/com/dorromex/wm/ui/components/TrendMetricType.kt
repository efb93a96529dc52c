/*
 * Binds each trend metric to a display title, an icon and a unit suffix, so one constant carries
 * everything needed to label that metric.
 */
package com.dorromex.wm.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.Grain
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.ui.graphics.vector.ImageVector

enum class TrendMetricType(
    val title: String,
    val icon: ImageVector,
    val unit: String
) {
    /**
     * The unit is only a degree sign, with no Celsius or Fahrenheit letter.
     */
    TEMP("Temperature", Icons.Default.Thermostat, "°"),
    PRECIP("Rain & Precip", Icons.Default.Grain, "%"),
    WIND("Wind Speed", Icons.Default.Air, "km/h"),
    HUMIDITY("Humidity", Icons.Default.WaterDrop, "%"),
    PRESSURE("Pressure", Icons.Default.Compress, "hPa")
}
