/*
 * Holds the trend explorer card, the current-conditions metric grid and private unit helpers that
 * both share. celsiusTo, windIn and pressureIn convert stored values; windText and pressureText
 * add formatting and the unit suffix. InteractiveTrendExplorerCard keeps the chosen metric in
 * remembered state. It maps the hourly list to a converted numeric series for the chart, labels
 * single hours through the same helpers, then shows the date's records. WeatherMetricGrid builds
 * seven fixed tiles from one WeatherDetailData and lays them out two per row. The two cards expect
 * temperature units in different forms: "°F" for the trend card and "F" for the grid.
 */
package com.dorromex.wm.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.DeviceThermostat
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Umbrella
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.data.model.HourlyForecastItem
import com.dorromex.wm.data.model.WeatherDetailData
import com.dorromex.wm.data.model.WeatherRecords
import com.dorromex.wm.ui.theme.geometricAmber
import com.dorromex.wm.ui.theme.geometricBlue
import com.dorromex.wm.ui.theme.geometricBlueDark
import com.dorromex.wm.ui.theme.geometricBorderSubtle
import com.dorromex.wm.ui.theme.geometricCoral
import com.dorromex.wm.ui.theme.geometricGreen
import com.dorromex.wm.ui.theme.geometricInnerSurface
import com.dorromex.wm.ui.theme.geometricSurface
import com.dorromex.wm.ui.theme.geometricTextMuted
import com.dorromex.wm.ui.theme.geometricTextPrimary
import com.dorromex.wm.ui.theme.geometricTextSecondary
import com.dorromex.wm.ui.theme.geometricViolet
import java.util.Locale

// Stored values are Celsius, km/h and hPa; these convert them to the chosen setting with the
// factors WeatherViewModel's format functions use. Any other setting keeps the stored unit.
private fun celsiusTo(celsius: Double, fahrenheit: Boolean) = if (fahrenheit) celsius * 9 / 5 + 32 else celsius

/**
 * Only the exact strings "mph" and "m/s" convert. Example: 36 km/h gives 22.37 mph or 10 m/s,
 * while "km/h" or any unknown string returns the input unchanged.
 */
private fun windIn(kmh: Double, unit: String) = when (unit) {
    "mph" -> kmh * 0.621371
    "m/s" -> kmh / 3.6
    else -> kmh
}

/**
 * Locale.US fixes the decimal point to a dot whatever the device locale. Any unrecognised unit is
 * labelled km/h, matching windIn leaving the number as stored. Example: 36 km/h with "m/s" gives
 * "10.0 m/s".
 */
private fun windText(kmh: Double, unit: String) =
    "${String.format(Locale.US, "%.1f", windIn(kmh, unit))} ${if (unit == "mph" || unit == "m/s") unit else "km/h"}"

/**
 * Only "inHg" converts. Example: 1013 hPa × 0.02953 ≈ 29.91.
 */
private fun pressureIn(hpa: Double, unit: String) = if (unit == "inHg") hpa * 0.02953 else hpa

/**
 * inHg keeps two decimals, as in "29.91 inHg". Otherwise toInt truncates rather than rounds, so
 * 1013.8 hPa reads "1013 hPa".
 */
private fun pressureText(hpa: Double, unit: String) =
    if (unit == "inHg") "${String.format(Locale.US, "%.2f", pressureIn(hpa, unit))} inHg" else "${hpa.toInt()} hPa"

/**
 * Tabs for each TrendMetricType over the hourly series, drawn as a line chart with its current,
 * lowest and highest value in the chosen units, then the records for this date.
 * currentTempUnit is the full label ("°C" or "°F"); only "°F" converts.
 */
@Composable
fun InteractiveTrendExplorerCard(
    hourlyData: List<HourlyForecastItem>,
    forecastRecords: WeatherRecords,
    currentTempUnit: String,
    windUnit: String,
    pressureUnit: String,
    modifier: Modifier = Modifier
) {
    // remember keeps the chosen tab only across recompositions. The card starts on TEMP each time
    // it enters composition, and the choice is not kept across configuration changes.
    var selected by remember { mutableStateOf(TrendMetricType.TEMP) }
    // This compares the full symbol, so passing a bare "F" here, as WeatherMetricGrid expects,
    // leaves temperatures in Celsius.
    val fahrenheit = currentTempUnit == "°F"

    // The chart is drawn from the converted values, so its shape is the same in every unit.
    val series = hourlyData.map { item ->
        when (selected) {
            // Temperature, wind and pressure go through the shared converters. Precipitation
            // probability and humidity are plotted as stored, only widened to Double.
            TrendMetricType.TEMP -> celsiusTo(item.temp, fahrenheit)
            TrendMetricType.PRECIP -> item.precipitationProb.toDouble()
            TrendMetricType.WIND -> windIn(item.windSpeed, windUnit)
            TrendMetricType.HUMIDITY -> item.humidity.toDouble()
            TrendMetricType.PRESSURE -> pressureIn(item.pressure, pressureUnit)
        }
    }
    // Labels come from the stored value of the same hour, through the same conversions as the
    // metric grid, so the two cards always agree.
    fun label(item: HourlyForecastItem): String = when (selected) {
        // Temperatures are truncated toward zero after conversion. Example: 21.7 °C reads "21°C";
        // in Fahrenheit, 21.7 × 9/5 + 32 = 71.06 reads "71°F".
        TrendMetricType.TEMP -> "${celsiusTo(item.temp, fahrenheit).toInt()}$currentTempUnit"
        // For precipitation and humidity, the suffix is the selected metric's unit property.
        TrendMetricType.PRECIP -> "${item.precipitationProb}${selected.unit}"
        TrendMetricType.WIND -> windText(item.windSpeed, windUnit)
        TrendMetricType.HUMIDITY -> "${item.humidity}${selected.unit}"
        TrendMetricType.PRESSURE -> pressureText(item.pressure, pressureUnit)
    }
    // Both indices are null only when the list is empty. On ties, the first hour holding the
    // extreme value wins. Example: the series [18, 15, 22, 15] gives low index 1 and high index 2.
    val lowIndex = series.indices.minByOrNull { series[it] }
    val highIndex = series.indices.maxByOrNull { series[it] }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("trend_explorer_card"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = geometricSurface),
        border = BorderStroke(1.dp, geometricBorderSubtle)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Timeline, contentDescription = null, modifier = Modifier.size(18.dp), tint = geometricBlue)
                Spacer(Modifier.width(8.dp))
                Text("TREND EXPLORER", color = geometricTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, style = MaterialTheme.typography.labelSmall)
            }

            // The tab row scrolls sideways, so every metric stays reachable on a narrow screen.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // There is one tab per TrendMetricType entry, in declaration order. A tap writes
                // selected, and the recomposition rebuilds the series, the labels and the low and
                // high indices.
                TrendMetricType.entries.forEach { metric ->
                    val isSelected = metric == selected
                    // clickable sits before padding, so the whole padded pill is the tap target.
                    Row(
                        modifier = Modifier
                            .background(if (isSelected) geometricBlueDark else geometricInnerSurface, RoundedCornerShape(20.dp))
                            .border(1.dp, if (isSelected) geometricBlue.copy(alpha = 0.5f) else geometricBorderSubtle, RoundedCornerShape(20.dp))
                            .clickable { selected = metric }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(metric.icon, contentDescription = null, modifier = Modifier.size(13.dp), tint = if (isSelected) geometricBlue else geometricTextSecondary)
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = metric.title,
                            color = if (isSelected) geometricBlue else geometricTextSecondary,
                            fontSize = 11.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }

            // An empty forecast leaves the tabs and the records only.
            if (lowIndex != null && highIndex != null) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // "Now" is simply the first hour in hourlyData, not a clock lookup.
                    TrendStat("Now", label(hourlyData.first()), geometricTextPrimary)
                    // The low and peak captions name their hour through hourDisplay, and their
                    // values go through label just like "Now".
                    TrendStat("Low ${hourlyData[lowIndex].hourDisplay}", label(hourlyData[lowIndex]), geometricBlue, Alignment.CenterHorizontally)
                    TrendStat("Peak ${hourlyData[highIndex].hourDisplay}", label(hourlyData[highIndex]), geometricAmber, Alignment.End)
                }

                Canvas(modifier = Modifier.fillMaxWidth().height(90.dp)) {
                    val low = series[lowIndex]
                    // A flat series gets a range of 1 so every point sits on the bottom line.
                    val range = (series[highIndex] - low).takeIf { it > 0.0 } ?: 1.0
                    // Points are spread evenly across the width. A single hour gets a step of 0
                    // and sits at x = 0.
                    val step = if (series.size > 1) size.width / (series.size - 1) else 0f
                    // Values map into the height minus 8 dp, lifted 4 dp, so the lowest point sits
                    // 4 dp above the bottom and the highest 4 dp below the top. Example: low 10,
                    // high 20 and a height of 90 dp put the value 15 at 90 − 0.5 × 82 − 4 = 45 dp.
                    val points = series.mapIndexed { i, v ->
                        Offset(i * step, size.height - ((v - low) / range).toFloat() * (size.height - 8.dp.toPx()) - 4.dp.toPx())
                    }
                    val line = Path().apply {
                        moveTo(points.first().x, points.first().y)
                        points.drop(1).forEach { lineTo(it.x, it.y) }
                    }
                    // The fill copies the line, drops to the bottom under the last point, runs
                    // back to below the first point and closes. The gradient then shades the area
                    // under the curve, fading from 30 % blue to transparent.
                    val fill = Path().apply {
                        addPath(line)
                        lineTo(points.last().x, size.height)
                        lineTo(points.first().x, size.height)
                        close()
                    }
                    drawPath(fill, Brush.verticalGradient(listOf(geometricBlue.copy(alpha = 0.3f), Color.Transparent)))
                    drawPath(line, geometricBlue, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
                    // The amber dot marks the first point, the same hour as the "Now" stat.
                    drawCircle(geometricAmber, 4.dp.toPx(), points.first())
                }

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Only the first and last hours label the x axis; the hours between are
                    // unlabelled.
                    Text(hourlyData.first().hourDisplay, color = geometricTextMuted, fontSize = 10.sp)
                    Text(hourlyData.last().hourDisplay, color = geometricTextMuted, fontSize = 10.sp)
                }
            }

            // The divider and the records are drawn whether or not the forecast is empty.
            HorizontalDivider(color = geometricBorderSubtle)

            Text("RECORDS FOR THIS DATE", color = geometricTextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, style = MaterialTheme.typography.labelSmall)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Record temperatures go through the same conversion and truncation as the chart
                // labels. The years are shown as given.
                TrendStat("Record High (${forecastRecords.recordHighYear})", "${celsiusTo(forecastRecords.recordHigh, fahrenheit).toInt()}$currentTempUnit", geometricCoral)
                TrendStat("Record Low (${forecastRecords.recordLowYear})", "${celsiusTo(forecastRecords.recordLow, fahrenheit).toInt()}$currentTempUnit", geometricBlue, Alignment.End)
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TrendStat("Average High", "${celsiusTo(forecastRecords.historicalAvgHigh, fahrenheit).toInt()}$currentTempUnit", geometricTextPrimary)
                TrendStat("Average Low", "${celsiusTo(forecastRecords.historicalAvgLow, fahrenheit).toInt()}$currentTempUnit", geometricTextPrimary, Alignment.End)
            }
            // The barometer tendency and the air density are shown verbatim, with no unit
            // conversion.
            Text("Barometer: ${forecastRecords.barometerTendency}", color = geometricTextSecondary, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
            Text("Air density: ${forecastRecords.airDensity}", color = geometricTextSecondary, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Shows a muted caption above a value. The caller picks the value colour, so low, peak and record
 * stats can each be tinted.
 */
@Composable
private fun TrendStat(caption: String, value: String, color: Color, alignment: Alignment.Horizontal = Alignment.Start) {
    Column(horizontalAlignment = alignment) {
        Text(caption, color = geometricTextMuted, fontSize = 10.sp, style = MaterialTheme.typography.labelSmall)
        Text(value, color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The current readings as a two-column grid of tiles. Wind, pressure and dew point follow the
 * settings; visibility is in km and precipitation in mm, the units the data is stored in.
 */
@Composable
fun WeatherMetricGrid(
    data: WeatherDetailData,
    windUnit: String,
    pressureUnit: String,
    tempUnit: String,
    modifier: Modifier = Modifier
) {
    // The list order is the grid order, read left to right and then down. Dew point converts only
    // when tempUnit is exactly "F" and prints "°" before the unit. Example: 12.4 °C with "F" gives
    // 54.32, shown as "54°F". The wind tile adds the direction in degrees after the speed.
    val tiles = listOf(
        WeatherMetricTile(Icons.Default.WaterDrop, "Humidity", "${data.humidity}%", geometricBlue),
        WeatherMetricTile(Icons.Default.Air, "Wind", "${windText(data.windSpeed, windUnit)} • ${data.windDirection}°", geometricGreen),
        WeatherMetricTile(Icons.Default.Compress, "Pressure", pressureText(data.pressure, pressureUnit), geometricViolet),
        WeatherMetricTile(Icons.Default.Visibility, "Visibility", "${String.format(Locale.US, "%.1f", data.visibility)} km", geometricTextPrimary),
        WeatherMetricTile(Icons.Default.DeviceThermostat, "Dew Point", "${celsiusTo(data.dewPoint, tempUnit == "F").toInt()}°$tempUnit", geometricBlue),
        WeatherMetricTile(Icons.Default.WbSunny, "UV Index", String.format(Locale.US, "%.1f", data.uvIndex), geometricAmber),
        WeatherMetricTile(Icons.Default.Umbrella, "Precipitation", "${String.format(Locale.US, "%.1f", data.precipitationAmount)} mm • ${data.precipitationProb}%", geometricBlue)
    )

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("weather_metric_grid"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Seven tiles in rows of two; the last row holds one tile beside an empty half.
        tiles.chunked(2).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each tile takes weight 1f, so two tiles split the row evenly minus the 10 dp
                // gap.
                row.forEach { tile ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .background(geometricSurface, RoundedCornerShape(16.dp))
                            .border(1.dp, geometricBorderSubtle, RoundedCornerShape(16.dp))
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(tile.icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = tile.color)
                            Spacer(Modifier.width(6.dp))
                            Text(tile.label.uppercase(), color = geometricTextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, style = MaterialTheme.typography.labelSmall)
                        }
                        Text(tile.value, color = geometricTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // The weighted spacer takes the second share in a one-tile row, so the lone tile
                // keeps the same width as the tiles above it instead of stretching across.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Holds one tile's icon, label, value and tint. The label is upper-cased when drawn, and the tint
 * colours only the icon, not the value text.
 */
private class WeatherMetricTile(val icon: ImageVector, val label: String, val value: String, val color: Color)
