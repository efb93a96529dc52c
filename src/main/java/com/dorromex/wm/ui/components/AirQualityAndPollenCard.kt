/*
 * Renders one card that summarises air quality, pollen and UV advice from a single
 * AirQualityDetailedBreakdown. Data flows one way: the public composable reads the breakdown's
 * fields and passes formatted strings down to the private PollutantChip and PollenItem tiles.
 * Nothing is remembered between recompositions, so the colors and the bar fraction are recomputed
 * from the data on every pass. One AQI color is chosen once and shared by the badge and the bar,
 * while each pollen tile picks its own color from its level text.
 */
package com.dorromex.wm.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Grass
import androidx.compose.material.icons.filled.Park
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorromex.wm.data.model.AirQualityDetailedBreakdown
import com.dorromex.wm.ui.theme.GeometricAmber
import com.dorromex.wm.ui.theme.GeometricBlue
import com.dorromex.wm.ui.theme.GeometricBorderSubtle
import com.dorromex.wm.ui.theme.GeometricCoral
import com.dorromex.wm.ui.theme.GeometricGreen
import com.dorromex.wm.ui.theme.GeometricInnerSurface
import com.dorromex.wm.ui.theme.GeometricSurface
import com.dorromex.wm.ui.theme.GeometricTextMuted
import com.dorromex.wm.ui.theme.GeometricTextPrimary
import com.dorromex.wm.ui.theme.GeometricTextSecondary

/**
 * Caller-supplied modifier comes first and fillMaxWidth is appended, so the caller's constraints
 * and padding apply before the card stretches to full width.
 */
@Composable
fun AirQualityAndPollenCard(
    aqiDetails: AirQualityDetailedBreakdown,
    modifier: Modifier = Modifier
) {
    // Bands are inclusive upper bounds checked in order: 50 is green, 100 amber, 150 orange and
    // anything above 150 coral, while values below 0 also fall into green. The bar fraction
    // computed under it is aqi/300 clamped to 0.05..1.0, so 75 gives 0.25, 0 still shows a 0.05
    // sliver, and 450 fills the bar.
    val aqiColor = when {
        aqiDetails.aqi <= 50 -> GeometricGreen
        aqiDetails.aqi <= 100 -> GeometricAmber
        aqiDetails.aqi <= 150 -> Color(0xFFF97316) // orange
        else -> GeometricCoral
    }

    // Maximum bar width scales (AQI range is 0 to 300; values over 300 fill bar 100%)
    val maxAqiProgress = (aqiDetails.aqi / 300f).coerceIn(0.05f, 1.0f)

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = GeometricSurface),
        border = BorderStroke(1.dp, GeometricBorderSubtle)
    ) {
        // The 16dp spacing separates every child, including the two dividers, so each divider gets
        // a gap above and below it.
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Title Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icon and title are grouped so that SpaceBetween in the outer row pushes only the
                // AQI badge to the right edge.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The null content description makes accessibility services skip the icon and
                    // rely on the title text.
                    Icon(Icons.Default.Air, null, tint = GeometricBlue, modifier = Modifier.size(18.dp))
                    Text(
                        text = "AIR QUALITY & ALLERGY INDEX",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = GeometricTextSecondary,
                        fontSize = 11.sp,
                        letterSpacing = 1.2.sp
                    )
                }
                // Background and border come before padding, so the padding sits inside the tinted
                // rounded badge; the fill uses 15% alpha and the outline 50% alpha of the band
                // color.
                Box(
                    modifier = Modifier
                        .background(aqiColor.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
                        .border(1.dp, aqiColor.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    // The category text is taken from the data as given and is not derived from
                    // the color bands above.
                    Text(
                        text = "AQI ${aqiDetails.aqi} • ${aqiDetails.aqiCategory}",
                        style = MaterialTheme.typography.labelSmall,
                        color = aqiColor,
                        fontWeight = FontWeight.Bold,
                        fontSize = 10.5.sp
                    )
                }
            }

            // AQI bar
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Rounded Progress Bar
                LinearProgressIndicator(
                    progress = { maxAqiProgress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    color = aqiColor,
                    trackColor = Color(0x22FFFFFF),
                    strokeCap = StrokeCap.Round
                )
                // mark reference scale
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // SpaceBetween spreads these five labels evenly instead of placing them by
                    // value, so they show the order of the bands rather than exact points on the
                    // 0–300 bar.
                    Text("0 (Good)", fontSize = 9.5.sp, color = GeometricTextMuted)
                    Text("50 (Mod)", fontSize = 9.5.sp, color = GeometricTextMuted)
                    Text("100 (Sens)", fontSize = 9.5.sp, color = GeometricTextMuted)
                    Text("150 (Unhealthy)", fontSize = 9.5.sp, color = GeometricTextMuted)
                    Text("300+ (Hazard)", fontSize = 9.5.sp, color = GeometricTextMuted)
                }
            }

            // Pollutants Breakdown (PM2.5, PM10, O3, NO2)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // PM values use toString and keep whatever decimals the number has, whereas O3 and
                // NO2 are truncated by toInt, so 41.8 ppb shows as 41. Equal weights give four
                // chips of the same width.
                PollutantChip("PM2.5", aqiDetails.pm2_5.toString(), "\u00b5g/m\u00b3", Modifier.weight(1f))
                PollutantChip("PM10", aqiDetails.pm10.toString(), "\u00b5g/m\u00b3", Modifier.weight(1f))
                PollutantChip("O3", aqiDetails.o3.toInt().toString(), "ppb", Modifier.weight(1f))
                PollutantChip("NO2", aqiDetails.no2.toInt().toString(), "ppb", Modifier.weight(1f))
            }

            // Divides the measured pollutants from the pollen section.
            HorizontalDivider(color = GeometricBorderSubtle)

            // Allergens / Pollen Section
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "SEASONAL POLLEN & ALLERGENS",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    color = GeometricTextSecondary,
                    fontSize = 10.sp,
                    letterSpacing = 1.sp
                )

                // Equal weights split the row into three tiles of the same width, whatever the
                // length of the labels.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each level string is used both as the displayed text and as the key for the
                    // tile's color inside PollenItem.
                    PollenItem(
                        vector = Icons.Default.Park,
                        label = "Tree Pollen",
                        level = aqiDetails.treePollen,
                        modifier = Modifier.weight(1f)
                    )
                    PollenItem(
                        vector = Icons.Default.Grass,
                        label = "Grass Pollen",
                        level = aqiDetails.grassPollen,
                        modifier = Modifier.weight(1f)
                    )
                    PollenItem(
                        vector = Icons.Default.Spa,
                        label = "Ragweed",
                        level = aqiDetails.ragweedPollen,
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            HorizontalDivider(color = GeometricBorderSubtle)

            // UV Advice & Peak Hours
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GeometricInnerSurface, RoundedCornerShape(12.dp))
                    .padding(12.dp)
            ) {
                // Places a fixed-size icon disc to the left of the text column, centred vertically
                // against however many lines the advice wraps to.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 34dp circle with a 15% amber fill frames the 18dp shield.
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .background(GeometricAmber.copy(alpha = 0.15f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Shield, null, tint = GeometricAmber, modifier = Modifier.size(18.dp))
                    }

                    Column {
                        // The peak window string is placed into the heading exactly as provided,
                        // with no formatting.
                        Text(
                            text = "UV Protection Advice (${aqiDetails.peakUvWindow})",
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = GeometricAmber,
                            fontSize = 11.sp
                        )
                        // The advice text is shown unchanged and may wrap over several lines,
                        // spaced by the 16sp line height.
                        Text(
                            text = aqiDetails.uvAdvice,
                            style = MaterialTheme.typography.bodySmall,
                            color = GeometricTextPrimary,
                            fontSize = 11.5.sp,
                            lineHeight = 16.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * A stateless tile that stacks label, value and unit, centred horizontally. The value arrives
 * already formatted, so rounding is decided by the caller. The caller's modifier, normally a Row
 * weight, is applied before the background.
 */
@Composable
private fun PollutantChip(
    label: String,
    value: String,
    unit: String,
    modifier: Modifier = Modifier
) {
    // Background comes before padding, so the content is inset inside the rounded fill.
    Box(
        modifier = modifier
            .background(GeometricInnerSurface, RoundedCornerShape(12.dp))
            .padding(horizontal = 6.dp, vertical = 8.dp)
    ) {
        // fillMaxWidth makes the centring span the whole weighted chip width rather than just the
        // width of the widest text.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = label,
                color = GeometricTextSecondary,
                fontWeight = FontWeight.Bold,
                fontSize = 10.sp
            )
            // The value uses a fixed white color rather than a theme color.
            Text(
                text = value,
                color = Color.White,
                fontWeight = FontWeight.Black,
                fontSize = 13.sp
            )
            Text(
                text = unit,
                color = GeometricTextMuted,
                fontSize = 8.5.sp
            )
        }
    }
}

/**
 * A stateless pollen tile whose icon and level text share one color, chosen from the level string.
 */
@Composable
private fun PollenItem(
    vector: ImageVector,
    label: String,
    level: String,
    modifier: Modifier = Modifier
) {
    // Matching is case-insensitive through lowercase, so "Low" and "LOW" both give green. Anything
    // other than low or moderate, including "High", an empty string or an unexpected word, falls
    // through to coral.
    val levelColor = when (level.lowercase()) {
        "low" -> GeometricGreen
        "moderate" -> GeometricAmber
        else -> GeometricCoral
    }

    // Uses a fixed dark background instead of the inner surface color used by the chips; the
    // border is drawn before the padding, so it sits on the tile's outer edge.
    Box(
        modifier = modifier
            .background(Color(0xFF0F172A), RoundedCornerShape(10.dp))
            .border(1.dp, GeometricBorderSubtle, RoundedCornerShape(10.dp))
            .padding(8.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(vector, null, tint = levelColor, modifier = Modifier.size(16.dp))
            Column(verticalArrangement = Arrangement.Top) {
                Text(text = label, fontSize = 9.5.sp, color = GeometricTextSecondary)
                // The level is displayed with its original casing even though the color match used
                // the lowercased form.
                Text(text = level, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = levelColor)
            }
        }
    }
}
