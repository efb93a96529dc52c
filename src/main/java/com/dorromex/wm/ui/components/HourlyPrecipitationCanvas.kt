/*
 * Builds a card holding a horizontally scrolling row of hourly tiles, one tile per list item, in
 * list order. HourlyPrecipitationCard draws the header and scroll container and passes the unit
 * strings to HourlyItemColumn for every item. Each tile formats temperature and precipitation in
 * the chosen units and picks a bar color from the amount first and the probability second. It then
 * draws a bottom-anchored bar whose height follows the probability. The only state is the scroll
 * position remembered by the card.
 */
package com.dorromex.wm.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.data.model.HourlyForecastItem
import com.dorromex.wm.ui.theme.geometricBackground
import com.dorromex.wm.ui.theme.geometricBlue
import com.dorromex.wm.ui.theme.geometricBlueDark
import com.dorromex.wm.ui.theme.geometricBorderSubtle
import com.dorromex.wm.ui.theme.geometricInnerSurface
import com.dorromex.wm.ui.theme.geometricSurface
import com.dorromex.wm.ui.theme.geometricTextPrimary
import com.dorromex.wm.ui.theme.geometricTextSecondary
import com.dorromex.wm.ui.theme.radarHeavyRain
import com.dorromex.wm.ui.theme.radarLightRain
import com.dorromex.wm.ui.theme.radarModerateRain
import com.dorromex.wm.util.WeatherCodeHelper
import java.util.Locale

/**
 * Hourly Precipitation Card (horizontally scrolling timeline showing forecast details)
 */
@Composable
fun HourlyPrecipitationCard(
    hourlyItems: List<HourlyForecastItem>,
    tempUnit: String,
    precipUnit: String,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("hourly_precipitation_card"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = geometricSurface),
        border = BorderStroke(1.dp, geometricBorderSubtle)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("HOURLY FORECAST", color = geometricTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, style = MaterialTheme.typography.labelSmall)
                Text("24h View", color = geometricBlue, fontSize = 11.sp, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelSmall)
            }

            // Items go in a plain scrolling Row, not a lazy list, so every hour is composed even
            // when off-screen. An empty list leaves the header above an empty row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                hourlyItems.forEach { item ->
                    HourlyItemColumn(item = item, tempUnit = tempUnit, precipUnit = precipUnit)
                }
            }
        }
    }
}

/**
 * Treats item.temp as Celsius and item.precipitationAmount as millimetres, because it converts
 * only when the unit is "F" or "in". Any other unit string shows the unconverted values.
 */
@Composable
fun HourlyItemColumn(item: HourlyForecastItem, tempUnit: String, precipUnit: String, modifier: Modifier = Modifier) {
    // toInt truncates toward zero rather than rounding. For example, 20.5 °C in F gives
    // 20.5*9/5+32 = 68.9, which shows as "68°", and -0.7 °C shows as "0°".
    val temp = if (tempUnit == "F") (item.temp * 9 / 5 + 32).toInt().toString() + "°" else item.temp.toInt().toString() + "°"
    // Locale.US keeps a dot as the decimal separator whatever the device locale is. For example,
    // 2.5 mm * 0.0393701 = 0.098, which formats as "0.10″".
    val precipVal = if (precipUnit == "in") {
        String.format(Locale.US, "%.2f", item.precipitationAmount * 0.0393701) + "″"
    } else {
        String.format(Locale.US, "%.1f", item.precipitationAmount) + "mm"
    }

    val isCurrent = item.isCurrentHour
    // Branches are checked in order, so the amount outranks the probability. For example, 2.0 mm
    // at 10% gives moderate, 0.5 mm at 40% gives light, and 0.5 mm at 20% falls through to
    // translucent blue.
    val barColor = when {
        item.precipitationAmount >= 5.0 -> radarHeavyRain
        item.precipitationAmount >= 1.5 -> radarModerateRain
        item.precipitationProb >= 30 -> radarLightRain
        else -> geometricBlue.copy(alpha = 0.4f)
    }

    // A fixed 68dp width keeps every tile the same size whatever its text. The current hour gets a
    // darker fill and a stronger border.
    Box(
        modifier = modifier
            .width(68.dp)
            .background(color = if (isCurrent) geometricBlueDark else geometricInnerSurface, shape = RoundedCornerShape(14.dp))
            .border(width = 1.dp, color = if (isCurrent) geometricBlue.copy(alpha = 0.5f) else geometricBorderSubtle, shape = RoundedCornerShape(14.dp))
            .padding(horizontal = 6.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // For the current hour, "Now" replaces hourDisplay. The flag also switches the label
            // color and weight and the icon tint below.
            Text(text = if (isCurrent) "Now" else item.hourDisplay, color = if (isCurrent) geometricBlue else geometricTextSecondary, fontSize = 11.sp, fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.labelSmall)
            Icon(imageVector = WeatherCodeHelper.getWeatherIcon(item.weatherCode), contentDescription = null, modifier = Modifier.size(20.dp), tint = if (isCurrent) geometricBlue else geometricTextPrimary)
            Text(text = temp, color = geometricTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)

            // The Box and Canvas share the same 10x36dp size, so the bar track fills its slot
            // exactly.
            Box(modifier = Modifier.width(10.dp).height(36.dp), contentAlignment = Alignment.BottomCenter) {
                Canvas(modifier = Modifier.size(10.dp, 36.dp)) {
                    // The track is drawn first, over the full canvas, so the bar painted next sits
                    // on top of it.
                    drawRoundRect(color = geometricBackground, size = Size(size.width, size.height), cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()))
                    // Bar height follows the precipitation probability, with a small minimum so it stays visible
                    val fillFraction = (item.precipitationProb / 100f).coerceIn(0.08f, 1f)
                    // For example, 45% gives 0.45 * 36dp = 16.2dp, and 0% is raised to 0.08, about
                    // 2.9dp. Values above 100 are capped at the full height.
                    val barH = size.height * fillFraction
                    // Canvas y grows downward, so starting the bar at height minus barH anchors it
                    // to the bottom and makes it grow upward.
                    val barY = size.height - barH
                    // The gradient runs from the full barColor down to 60% alpha. The bar's
                    // rounded corners match the track's 4dp radius.
                    drawRoundRect(
                        brush = Brush.verticalGradient(listOf(barColor, barColor.copy(alpha = 0.6f))),
                        topLeft = Offset(0f, barY),
                        size = Size(size.width, barH),
                        cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = Icons.Default.WaterDrop, contentDescription = null, modifier = Modifier.size(10.dp), tint = geometricBlue)
                // The probability is shown as the raw value with a percent sign, unclamped, while
                // the bar above clamps it.
                Text(text = "${item.precipitationProb}%", color = geometricBlue, fontSize = 9.sp, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
