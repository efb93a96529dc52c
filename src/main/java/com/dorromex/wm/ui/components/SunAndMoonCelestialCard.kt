/*
 * Builds the sun-and-moon card from one SunMoonDetails value and the isDay flag. A header shows
 * daylightRemaining. The first Canvas draws the sun's half-circle path and places the sun on it
 * from sunProgress. Two rows of CelestialTime show the sunrise, sunset and twilight strings
 * exactly as given. A second Canvas draws the moon phase by covering a lit disc with a
 * sideways-shifted shadow disc, clipped to the moon. isDay only switches colours and never hides a
 * section.
 */
package com.dorromex.wm.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.filled.WbTwilight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.data.model.SunMoonDetails
import com.dorromex.wm.ui.theme.geometricAmber
import com.dorromex.wm.ui.theme.geometricBorderSubtle
import com.dorromex.wm.ui.theme.geometricInnerSurface
import com.dorromex.wm.ui.theme.geometricSurface
import com.dorromex.wm.ui.theme.geometricTextMuted
import com.dorromex.wm.ui.theme.geometricTextPrimary
import com.dorromex.wm.ui.theme.geometricTextSecondary
import com.dorromex.wm.ui.theme.geometricViolet
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The sun's path as an arc from sunrise to sunset with the sun placed at sunProgress, the twilight
 * times, and the moon phase drawn from its stage and illumination. isDay picks which body is
 * highlighted.
 */
@Composable
fun SunAndMoonCelestialCard(
    celestial: SunMoonDetails,
    isDay: Boolean,
    modifier: Modifier = Modifier
) {
    // Computed once outside the Canvas, so the travelled arc, the halo and the sun core share one
    // colour. At night the sun dims to the muted text colour.
    val sunColor = if (isDay) geometricAmber else geometricTextMuted

    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("sun_moon_card"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = geometricSurface),
        border = BorderStroke(1.dp, geometricBorderSubtle)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.WbTwilight, contentDescription = null, modifier = Modifier.size(18.dp), tint = geometricAmber)
                    Spacer(Modifier.width(8.dp))
                    Text("SUN & MOON", color = geometricTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp, style = MaterialTheme.typography.labelSmall)
                }
                // daylightRemaining is shown verbatim; only its colour follows isDay, amber by day
                // and violet at night.
                Text(
                    text = celestial.daylightRemaining,
                    color = if (isDay) geometricAmber else geometricViolet,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Sun path: a dashed half circle, the travelled part solid, the sun at sunProgress.
            Canvas(modifier = Modifier.fillMaxWidth().height(80.dp)) {
                // Taking the smaller of half the width and the full height keeps the half circle
                // inside the canvas both ways, and 8 dp comes off that. Example: a 360 by 80 dp
                // canvas gives min(180, 80) − 8 = 72 dp.
                val radius = minOf(size.width / 2f, size.height) - 8.dp.toPx()
                // The centre sits 2 dp above the bottom edge, so the arc's ends and the horizon
                // line drawn last lie just inside the canvas.
                val center = Offset(size.width / 2f, size.height - 2.dp.toPx())
                // The top-left corner and the size describe the full circle's bounding square.
                // With a start of 180° and a sweep of 180°, drawArc traces only the upper half,
                // from the left end clockwise over the top to the right end.
                val arcTopLeft = Offset(center.x - radius, center.y - radius)
                val arcSize = Size(radius * 2, radius * 2)
                drawArc(
                    color = geometricTextMuted,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = arcTopLeft,
                    size = arcSize,
                    style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)))
                )
                // Clamping keeps the solid sweep between 0° and 180° and keeps the sun on the arc
                // whatever value arrives.
                val progress = celestial.sunProgress.coerceIn(0f, 1f)
                // The solid sweep grows with progress from the same left start. Example: progress
                // 0.5 gives 90°, ending at the top of the arc.
                drawArc(
                    color = sunColor,
                    startAngle = 180f,
                    sweepAngle = 180f * progress,
                    useCenter = false,
                    topLeft = arcTopLeft,
                    size = arcSize,
                    style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round)
                )
                // The angle runs from π at progress 0 to 0 at progress 1, and y is subtracted
                // because canvas y grows downward. Example: progress 0.25 gives 0.75π, placing the
                // sun at cos −0.707 and sin 0.707, up and to the left of centre. That is exactly
                // where the 45° solid sweep ends.
                val angle = PI * (1.0 - progress)
                val sun = Offset(center.x + radius * cos(angle).toFloat(), center.y - radius * sin(angle).toFloat())
                // The faint 12 dp halo is drawn first and the solid 7 dp core on top of it.
                drawCircle(sunColor.copy(alpha = 0.25f), 12.dp.toPx(), sun)
                drawCircle(sunColor, 7.dp.toPx(), sun)
                // The horizon line is drawn last, so at progress 0 or 1 it passes over the sun
                // sitting at an end of the arc.
                drawLine(geometricBorderSubtle, Offset(0f, center.y), Offset(size.width, center.y), 1.dp.toPx())
            }

            // Start, centre and end alignments make each caption line up with its own value inside
            // the SpaceBetween row.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                CelestialTime("Sunrise", celestial.sunrise)
                CelestialTime("Day Length", celestial.daylightDuration, Alignment.CenterHorizontally)
                CelestialTime("Sunset", celestial.sunset, Alignment.End)
            }
            // The twilight times sit on an inner-surface panel so they read as a separate group
            // from sunrise and sunset.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(geometricInnerSurface, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                CelestialTime("Dawn", celestial.dawn)
                CelestialTime("Golden Hour", celestial.goldenHour, Alignment.CenterHorizontally)
                CelestialTime("Dusk", celestial.dusk, Alignment.End)
            }

            HorizontalDivider(color = geometricBorderSubtle)

            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 24 dp corner on a 48 dp box makes the border a full circle. At night the ring
                // turns half-transparent violet.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .border(1.dp, if (isDay) geometricBorderSubtle else geometricViolet.copy(alpha = 0.5f), RoundedCornerShape(24.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Canvas(modifier = Modifier.size(36.dp)) {
                        // The radius is half the smaller side, and Rect(center, r) is the bounding
                        // square of the moon disc, whose path becomes the clip below.
                        val r = size.minDimension / 2f
                        val disc = Path().apply { addOval(Rect(center, r)) }
                        // Stages 1-3 wax (lit from the right), 5-7 wane (lit from the left). The
                        // shadow disc slides off the moon as illumination grows, leaving none at
                        // 100 % and covering it all at 0 %.
                        val lit = celestial.moonIlluminationPct.coerceIn(0, 100) / 100f
                        // Example: 30 % illumination in stage 2 gives lit 0.3 and a shift of 2r ×
                        // 0.3 × −1 = −0.6r, so the shadow moves left and a lit band 0.6r wide
                        // shows on the right. Any stage outside 5..7, including 4, shifts left.
                        val shadowShift = 2 * r * lit * (if (celestial.moonPhaseStage in 5..7) 1f else -1f)
                        // Clipping to the disc stops the shifted shadow circle from painting
                        // outside the moon.
                        clipPath(disc) {
                            // Order matters: the lit disc goes down first and the shadow is
                            // painted over it in the panel colour, so swapping the two calls would
                            // hide the phase.
                            drawCircle(geometricTextPrimary, r, center)
                            drawCircle(geometricInnerSurface, r, center + Offset(shadowShift, 0f))
                        }
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The text shows moonIlluminationPct unclamped, while the drawing above uses
                    // the clamped value.
                    Text(
                        text = "${celestial.moonPhaseName} • ${celestial.moonIlluminationPct}% lit",
                        color = if (isDay) geometricTextPrimary else geometricViolet,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // Moonrise, moonset and the next full moon are shown verbatim from
                    // SunMoonDetails, with no formatting here.
                    Text("Moonrise ${celestial.moonrise} • Moonset ${celestial.moonset}", color = geometricTextSecondary, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
                    Text("Next full moon: ${celestial.nextFullMoon}", color = geometricTextMuted, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * A small caption over a time value, aligned to its place in the row.
 */
@Composable
private fun CelestialTime(label: String, value: String, alignment: Alignment.Horizontal = Alignment.Start) {
    // The alignment applies to the whole column, so the caption and its value hug the same edge.
    Column(horizontalAlignment = alignment) {
        Text(label, color = geometricTextMuted, fontSize = 10.sp, style = MaterialTheme.typography.labelSmall)
        Text(value, color = geometricTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
    }
}
