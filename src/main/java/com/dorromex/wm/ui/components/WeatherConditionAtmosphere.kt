package com.dorromex.wm.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorromex.wm.ui.theme.geometricAmber
import com.dorromex.wm.ui.theme.geometricTextMuted
import com.dorromex.wm.ui.theme.geometricTextPrimary
import com.dorromex.wm.ui.theme.geometricTextSecondary
import com.dorromex.wm.ui.theme.radarLightRain

/**
 * Picks the scene for a WMO weather code, using the same code groups as WeatherCodeHelper.
 * Precipitation and storms come first, then wind of 50 km/h or more (the high-wind alert
 * threshold), then fog and overcast; any other code is a clear sky, sunny by day and starry by
 * night.
 */
private fun atmosphereFor(weatherCode: Int, isDay: Boolean, windSpeed: Double): AtmosphereType = when {
    weatherCode in listOf(95, 96, 99) -> AtmosphereType.THUNDERSTORM_LIGHTNING
    weatherCode in listOf(71, 73, 75, 77, 85, 86) -> AtmosphereType.SNOW_BLIZZARD
    weatherCode in listOf(51, 53, 55, 56, 57, 61, 62, 63, 65, 66, 67, 80, 81, 82) -> AtmosphereType.RAIN_SHOWERS
    windSpeed >= 50.0 -> AtmosphereType.WINDY_STORM
    weatherCode == 45 || weatherCode == 48 -> AtmosphereType.FOG_MIST
    weatherCode == 3 -> AtmosphereType.CLOUDY_OVERCAST
    isDay -> AtmosphereType.SUNNY_DAY
    else -> AtmosphereType.CLEAR_NIGHT
}

/**
 * A drawn sky banner for the current conditions at the top of the hero card. At night the sky of
 * every other scene is darkened, so only the clear sky has a night scene of its own.
 */
@Composable
fun WeatherConditionAtmosphere(
    weatherCode: Int,
    isDay: Boolean,
    windSpeed: Double,
    modifier: Modifier = Modifier
) {
    val scene = atmosphereFor(weatherCode, isDay, windSpeed)
    val sky = when (scene) {
        AtmosphereType.SUNNY_DAY -> listOf(Color(0xFF1E3A5F), Color(0xFF3B6EA5))
        AtmosphereType.CLEAR_NIGHT -> listOf(Color(0xFF070A12), Color(0xFF1B2340))
        AtmosphereType.CLOUDY_OVERCAST, AtmosphereType.FOG_MIST -> listOf(Color(0xFF2A3038), Color(0xFF454D58))
        AtmosphereType.RAIN_SHOWERS, AtmosphereType.WINDY_STORM -> listOf(Color(0xFF1A2330), Color(0xFF2F3E50))
        AtmosphereType.THUNDERSTORM_LIGHTNING -> listOf(Color(0xFF0E0F1A), Color(0xFF2B2540))
        AtmosphereType.SNOW_BLIZZARD -> listOf(Color(0xFF3A4658), Color(0xFF6B7A90))
    }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(110.dp)
            .clip(RoundedCornerShape(18.dp))
            .testTag("weather_atmosphere")
    ) {
        drawRect(Brush.verticalGradient(sky))
        if (!isDay && scene != AtmosphereType.CLEAR_NIGHT) drawRect(Color.Black.copy(alpha = 0.35f))
        val w = size.width
        val h = size.height
        when (scene) {
            AtmosphereType.SUNNY_DAY -> {
                drawCircle(Brush.radialGradient(listOf(geometricAmber.copy(alpha = 0.45f), Color.Transparent), Offset(w * 0.78f, h * 0.38f), h * 0.55f), h * 0.55f, Offset(w * 0.78f, h * 0.38f))
                drawCircle(geometricAmber, h * 0.2f, Offset(w * 0.78f, h * 0.38f))
            }
            AtmosphereType.CLEAR_NIGHT -> {
                // Fixed star positions as fractions of the banner, so the sky does not jump between
                // recompositions.
                listOf(0.08f to 0.2f, 0.2f to 0.6f, 0.33f to 0.3f, 0.47f to 0.75f, 0.55f to 0.15f, 0.62f to 0.5f, 0.9f to 0.7f, 0.95f to 0.25f)
                    .forEach { (x, y) -> drawCircle(geometricTextPrimary.copy(alpha = 0.8f), 1.5.dp.toPx(), Offset(w * x, h * y)) }
                // The moon's disc with an offset disc cut out of it leaves a crescent.
                val cutOut = Path().apply { addOval(Rect(Offset(w * 0.78f + h * 0.1f, h * 0.33f), h * 0.18f)) }
                clipPath(cutOut, ClipOp.Difference) {
                    drawCircle(geometricTextPrimary, h * 0.2f, Offset(w * 0.78f, h * 0.38f))
                }
            }
            AtmosphereType.CLOUDY_OVERCAST -> {
                cloud(Offset(w * 0.3f, h * 0.45f), h * 0.22f, geometricTextSecondary)
                cloud(Offset(w * 0.68f, h * 0.55f), h * 0.28f, geometricTextMuted)
            }
            AtmosphereType.RAIN_SHOWERS -> {
                cloud(Offset(w * 0.5f, h * 0.35f), h * 0.24f, geometricTextSecondary)
                slantedStreaks(w, h, radarLightRain)
            }
            AtmosphereType.THUNDERSTORM_LIGHTNING -> {
                cloud(Offset(w * 0.5f, h * 0.32f), h * 0.25f, geometricTextMuted)
                slantedStreaks(w, h, radarLightRain.copy(alpha = 0.6f))
                val bolt = Path().apply {
                    moveTo(w * 0.52f, h * 0.45f)
                    lineTo(w * 0.47f, h * 0.68f)
                    lineTo(w * 0.51f, h * 0.68f)
                    lineTo(w * 0.46f, h * 0.95f)
                    lineTo(w * 0.57f, h * 0.6f)
                    lineTo(w * 0.53f, h * 0.6f)
                    lineTo(w * 0.58f, h * 0.45f)
                    close()
                }
                drawPath(bolt, geometricAmber)
            }
            AtmosphereType.SNOW_BLIZZARD -> {
                cloud(Offset(w * 0.5f, h * 0.32f), h * 0.24f, geometricTextPrimary)
                for (i in 0 until 18) {
                    drawCircle(Color.White, 2.dp.toPx(), Offset(w * ((i * 0.137f + 0.05f) % 1f), h * (0.55f + (i % 4) * 0.11f)))
                }
            }
            AtmosphereType.FOG_MIST -> {
                for (i in 0 until 4) {
                    val y = h * (0.3f + i * 0.17f)
                    drawLine(geometricTextPrimary.copy(alpha = 0.25f), Offset(w * (0.05f + i * 0.06f), y), Offset(w * (0.8f + i * 0.04f), y), 8.dp.toPx(), StrokeCap.Round)
                }
            }
            AtmosphereType.WINDY_STORM -> {
                cloud(Offset(w * 0.7f, h * 0.35f), h * 0.2f, geometricTextSecondary)
                for (i in 0 until 4) {
                    val y = h * (0.4f + i * 0.14f)
                    drawLine(geometricTextPrimary.copy(alpha = 0.5f), Offset(w * (0.08f + i * 0.05f), y), Offset(w * (0.55f + i * 0.08f), y), 2.dp.toPx(), StrokeCap.Round)
                }
            }
        }
    }
}

/**
 * A cloud of three overlapping discs centred on [center]; the colour must be opaque, or the
 * overlaps show.
 */
private fun DrawScope.cloud(center: Offset, radius: Float, color: Color) {
    drawCircle(color, radius, center)
    drawCircle(color, radius * 0.75f, center + Offset(-radius * 0.95f, radius * 0.3f))
    drawCircle(color, radius * 0.8f, center + Offset(radius * 0.95f, radius * 0.25f))
}

/**
 * Rain as short slanted strokes below the cloud line.
 */
private fun DrawScope.slantedStreaks(w: Float, h: Float, color: Color) {
    for (i in 0 until 14) {
        val x = w * (0.2f + (i % 7) * 0.1f) + (i / 7) * 12.dp.toPx()
        val y = h * (0.6f + (i / 7) * 0.18f)
        drawLine(color, Offset(x, y), Offset(x - 4.dp.toPx(), y + 10.dp.toPx()), 2.dp.toPx(), StrokeCap.Round)
    }
}
