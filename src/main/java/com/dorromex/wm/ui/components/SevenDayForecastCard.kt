/*
 * Renders a card with one row per daily forecast item. Each row shows the day, a condition icon,
 * an optional precipitation chance, the low and high temperatures, and a horizontal bar that
 * places that day's range on a scale shared by all rows. SevenDayForecastCard works out the scale
 * once from the whole list and passes its low end and span to each DailyForecastRow, so bars can
 * be compared across days. Each row keeps its own expanded flag, and tapping a row toggles an
 * animated section with the condition text, sun times, wind and UV. Temperatures are converted for
 * display only, while the bars use the item's raw values.
 */
package com.dorromex.wm.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.data.model.DailyForecastItem
import com.dorromex.wm.ui.theme.geometricAmber
import com.dorromex.wm.ui.theme.geometricBackground
import com.dorromex.wm.ui.theme.geometricBlue
import com.dorromex.wm.ui.theme.geometricBorderSubtle
import com.dorromex.wm.ui.theme.geometricSurface
import com.dorromex.wm.ui.theme.geometricTextPrimary
import com.dorromex.wm.ui.theme.geometricTextSecondary
import com.dorromex.wm.util.WeatherCodeHelper
import java.util.Locale

/**
 * Draws the header, then the rows in list order, with dividers only between rows. An empty list
 * draws just the header, since the loop body never runs. tempUnit and precipUnit are passed
 * unchanged to every row.
 */
@Composable
fun SevenDayForecastCard(
    dailyForecast: List<DailyForecastItem>,
    tempUnit: String,
    precipUnit: String,
    modifier: Modifier = Modifier
) {
    // Find global min and max temperatures representing our bar chart range
    val globalMinTemp = dailyForecast.minOfOrNull { it.minTemp } ?: 0.0
    // On an empty list the fallbacks give a 0.0 to 30.0 scale, which is never used because no rows
    // are drawn. The minimum comes from the days' lows and the maximum from their highs, so days
    // of 3..12 and 6..18 give a scale from 3 to 18.
    val globalMaxTemp = dailyForecast.maxOfOrNull { it.maxTemp } ?: 30.0
    // A span of 15 stays 15. If every day has the same low and high, say 10..10, the raw span of 0
    // becomes 1, so the fractions in each row stay finite.
    val tempRange = (globalMaxTemp - globalMinTemp).coerceAtLeast(1.0) // Prevent dividing by zero

    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("seven_day_forecast_card"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = geometricSurface
        ),
        border = BorderStroke(1.dp, geometricBorderSubtle)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "7-DAY OUTLOOK",
                    color = geometricTextSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp
                )
                Text(
                    text = "Daily Trend",
                    color = geometricTextSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Rows are emitted without key(), so Compose ties each row's remembered expanded state
            // to its position in the loop rather than to a particular day. If the list changes
            // order, an open row stays open at the same position.
            dailyForecast.forEachIndexed { index, day ->
                DailyForecastRow(
                    day = day,
                    globalMinTemp = globalMinTemp,
                    tempRange = tempRange,
                    tempUnit = tempUnit,
                    precipUnit = precipUnit
                )
                
                // True for every row except the last, so n rows get n - 1 dividers.
                if (index < dailyForecast.size - 1) {
                    HorizontalDivider(
                        color = geometricBorderSubtle,
                        thickness = 0.8.dp
                    )
                }
            }
        }
    }
}

/**
 * Expects globalMinTemp and tempRange from the card, with tempRange above zero. The bar is placed
 * using these and the item's raw temperatures, whatever tempUnit is.
 */
@Composable
fun DailyForecastRow(
    day: DailyForecastItem,
    globalMinTemp: Double,
    tempRange: Double,
    tempUnit: String,
    precipUnit: String
) {
    // Per-row UI state, toggled by the clickable on the row's column. It uses remember rather than
    // rememberSaveable, so it is not kept across configuration changes.
    var isExpanded by remember { mutableStateOf(false) }

    // Only the exact string "F" triggers conversion, which treats stored values as Celsius; any
    // other value shows the stored number. For example, 21.5 becomes 21.5 * 9 / 5 + 32 = 70.7, and
    // toInt truncates toward zero to 70, so values are cut rather than rounded. In the other
    // branch, -3.7 shows as -3.
    val displayMinTemp = if (tempUnit == "F") {
        (day.minTemp * 9 / 5 + 32).toInt()
    } else {
        day.minTemp.toInt()
    }
    val minTempStr = "${displayMinTemp}°"

    // Same rule as the low: 30.0 with "F" gives 86.
    val displayMaxTemp = if (tempUnit == "F") {
        (day.maxTemp * 9 / 5 + 32).toInt()
    } else {
        day.maxTemp.toInt()
    }
    val maxTempStr = "${displayMaxTemp}°"

    // The whole column, including the expanded details, is the click target, so tapping the
    // details also collapses the row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { isExpanded = !isExpanded }
            .padding(vertical = 6.dp)
    ) {
        // Fixed widths on the label, icon group and temperatures let the weighted bar box take
        // whatever width remains, which keeps the bars aligned from row to row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weekday / Today label
            Text(
                text = day.dayName,
                modifier = Modifier.width(58.dp),
                color = if (day.dayName == "Today") geometricBlue else geometricTextPrimary,
                style = MaterialTheme.typography.bodyMedium,
                fontSize = 13.sp,
                fontWeight = if (day.dayName == "Today") FontWeight.Bold else FontWeight.Medium
            )

            // Weather Icon & Precipitation
            Row(
                modifier = Modifier.width(60.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The same "Today" check as the label picks the tint, so today's icon and name
                // share the accent colour.
                Icon(
                    imageVector = WeatherCodeHelper.getWeatherIcon(day.weatherCode),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (day.dayName == "Today") geometricBlue else geometricTextPrimary
                )
                // The chance shows only above 20, so 20 hides it and 21 shows "21%". The spacer
                // sits inside the branch, so no gap is left when the text is hidden.
                if (day.precipitationProb > 20) {
                    Spacer(modifier = Modifier.width(3.dp))
                    Text(
                        text = "${day.precipitationProb}%",
                        color = geometricBlue,
                        style = MaterialTheme.typography.labelSmall,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Min Temperature
            Text(
                text = minTempStr,
                modifier = Modifier.width(28.dp),
                color = geometricTextSecondary,
                style = MaterialTheme.typography.bodySmall,
                fontSize = 12.sp
            )

            // Temperature Range Bar (Custom Canvas)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp, vertical = 0.dp)
                    .height(6.dp)
            ) {
                // Draws at the box's pixel size: first the full-width background track, then the
                // coloured bar over it. This order keeps the bar visible on top of the track.
                Canvas(modifier = Modifier.matchParentSize()) {
                    val canvasWidth = size.width
                    val barHeight = size.height
                    
                    // Background track
                    drawRoundRect(
                        color = geometricBackground,
                        size = size,
                        cornerRadius = CornerRadius(3.dp.toPx())
                    )

                    // Calculate fraction positions
                    val startFraction = ((day.minTemp - globalMinTemp) / tempRange).toFloat().coerceIn(0f, 1f)
                    // With globalMinTemp 5 and tempRange 20, a day from 10 to 15 gives a start of
                    // 0.25 and an end of 0.5. coerceIn clamps any value outside the card's range,
                    // which keeps both fractions between 0 and 1.
                    val endFraction = ((day.maxTemp - globalMinTemp) / tempRange).toFloat().coerceIn(0f, 1f)
                    // In that example the length is 0.25, so on a 200 px track the bar starts at
                    // 50 px and is 50 px long. A day of 10 to 10.5 gives 0.025, which the floor
                    // below raises to 0.08, or 16 px. A start of 0.95 caps the length at 0.05, or
                    // 10 px. If a high lies below its low, the negative length is also lifted to
                    // the floor.
                    val barLength = endFraction - startFraction
                    
                    // The left edge of the coloured bar in pixels: the start fraction of the track width.
                    val barStartX = canvasWidth * startFraction
                    // The 0.08 floor applies to the length only, not the start, and the length is
                    // capped at the track left after the start, so no bar passes the right edge.
                    val drawnLength = canvasWidth * barLength.coerceAtLeast(0.08f).coerceAtMost(1f - startFraction) // Keep a minimum visible bar length

                    // Gradient colored bar mapping low to high temperature
                    drawRoundRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(geometricBlue, geometricAmber)
                        ),
                        topLeft = Offset(barStartX, 0f),
                        size = Size(drawnLength, barHeight),
                        cornerRadius = CornerRadius(3.dp.toPx())
                    )
                }
            }

            // Max Temperature
            Text(
                text = maxTempStr,
                modifier = Modifier.width(28.dp),
                color = geometricTextPrimary,
                style = MaterialTheme.typography.bodyMedium,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )

            // Expansion Arrow Icon
            Icon(
                imageVector = if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = geometricTextSecondary.copy(alpha = 0.6f)
            )
        }

        // Expanded Details Section
        AnimatedVisibility(visible = isExpanded) {
            // Composed only while the row is expanded or animating in or out, so the description
            // lookup and string formatting below run only then.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 1. Weather condition description
                val weatherCondition = WeatherCodeHelper.getWeatherDescription(day.weatherCode)
                // The description comes from the same weather code that picks the icon in the
                // collapsed row.
                Text(
                    text = weatherCondition,
                    color = geometricBlue,
                    style = MaterialTheme.typography.bodySmall,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )

                // 2. Sunrise, Sunset, Wind, and UV Index
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Sunrise & Sunset
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Filled.WbSunny,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = geometricAmber
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // Sunrise and sunset are inserted as the item gives them, with no
                        // formatting.
                        Text(
                            text = "Sun: ${day.sunrise} - ${day.sunset}",
                            color = geometricTextSecondary,
                            style = MaterialTheme.typography.labelSmall,
                            fontSize = 11.sp
                        )
                    }

                    // Max Wind Speed
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Air,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = geometricBlue
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // Locale.US fixes the decimal style whatever the device locale is. %.0f
                        // rounds to a whole number, so 12.6 becomes 13. The label always says
                        // km/h, with no conversion from any unit setting.
                        val speedStr = String.format(Locale.US, "%.0f", day.maxWindSpeed)
                        Text(
                            text = "Wind: $speedStr km/h",
                            color = geometricTextSecondary,
                            style = MaterialTheme.typography.labelSmall,
                            fontSize = 11.sp
                        )
                    }

                    // UV Index
                    val uvStr = String.format(Locale.US, "%.1f", day.maxUvIndex)
                    // UV is shown to one decimal, so 7.96 prints as 8.0, but the colour tests the
                    // unrounded value. That means 7.96 shows "8.0" in the secondary colour, while
                    // 8.0 and above turn amber.
                    Text(
                        text = "UV: $uvStr",
                        color = if (day.maxUvIndex >= 8.0) geometricAmber else geometricTextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}
