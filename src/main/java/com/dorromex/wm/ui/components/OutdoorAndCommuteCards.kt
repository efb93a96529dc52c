/*
 * Renders two stateless Compose cards for a weather screen: an outdoor activity card with four
 * scored activities, and a commute card with a road-risk badge and morning and evening advice
 * panels. OutdoorScoresCard takes the score and reason for each activity from
 * OutdoorActivityScores, gives each a fixed icon and accent color, and hands them to
 * ActivityScoreRow. ActivityScoreRow draws the score as a ring gauge and turns it into a text
 * rating. CommutePlannerCard maps the risk level string to a color set once, then uses it only for
 * the badge. Everything is drawn again from the parameters on each recomposition, and no state is
 * kept between calls.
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
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Hiking
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.data.model.CommuteInfo
import com.dorromex.wm.data.model.OutdoorActivityScores
import com.dorromex.wm.ui.theme.geometricAlertBg
import com.dorromex.wm.ui.theme.geometricAlertBorder
import com.dorromex.wm.ui.theme.geometricAlertText
import com.dorromex.wm.ui.theme.geometricAmber
import com.dorromex.wm.ui.theme.geometricBackground
import com.dorromex.wm.ui.theme.geometricBlue
import com.dorromex.wm.ui.theme.geometricBorderSubtle
import com.dorromex.wm.ui.theme.geometricGreen
import com.dorromex.wm.ui.theme.geometricInnerSurface
import com.dorromex.wm.ui.theme.geometricSurface
import com.dorromex.wm.ui.theme.geometricTextPrimary
import com.dorromex.wm.ui.theme.geometricTextSecondary
import com.dorromex.wm.ui.theme.geometricViolet

/**
 * Reads eight fields from scores, a score and a reason for each of running, cycling, hiking and
 * stargazing, and lays out a header row above one ActivityScoreRow per activity, in that fixed
 * order.
 */
@Composable
fun OutdoorScoresCard(
    scores: OutdoorActivityScores,
    modifier: Modifier = Modifier
) {
    // The test tag lets UI tests find this card by a fixed string, so changing it will break any
    // test that looks it up.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("outdoor_activity_scores_card"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = geometricSurface),
        border = BorderStroke(1.dp, geometricBorderSubtle)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // SpaceBetween pushes the title to the left edge and the status label to the right
            // edge of the same row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "OUTDOOR ACTIVITY INDEX",
                    color = geometricTextSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                    style = MaterialTheme.typography.labelSmall
                )

                Text(
                    text = "Live Conditions",
                    color = geometricGreen,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // This inner column uses 8dp gaps between the activity rows, while the outer column
            // keeps 12dp between the header and this list.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each activity keeps its own accent color, and ActivityScoreRow uses it for the
                // gauge arc, the icon tint and the rating text.
                ActivityScoreRow(
                    icon = Icons.AutoMirrored.Filled.DirectionsRun,
                    name = "Running",
                    score = scores.runningScore,
                    reason = scores.runningReason,
                    color = geometricGreen
                )
                ActivityScoreRow(
                    icon = Icons.AutoMirrored.Filled.DirectionsBike,
                    name = "Cycling",
                    score = scores.cyclingScore,
                    reason = scores.cyclingReason,
                    color = geometricBlue
                )
                ActivityScoreRow(
                    icon = Icons.Default.Hiking,
                    name = "Hiking",
                    score = scores.hikingScore,
                    reason = scores.hikingReason,
                    color = geometricAmber
                )
                ActivityScoreRow(
                    icon = Icons.Default.Nightlight,
                    name = "Stargazing",
                    score = scores.stargazingScore,
                    reason = scores.stargazingReason,
                    color = geometricViolet
                )
            }
        }
    }
}

/**
 * Shows one activity as a 40dp ring gauge with the score in its center, then the name, a rating
 * word and the reason text filling the rest of the width. The score is used as given both for the
 * arc length and for the rating thresholds.
 */
@Composable
fun ActivityScoreRow(
    icon: ImageVector,
    name: String,
    score: Int,
    reason: String,
    color: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(geometricInnerSurface, RoundedCornerShape(12.dp))
            .border(1.dp, geometricBorderSubtle, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Box stacks its children on top of each other and centers them, so the percentage
        // text, added after the Canvas, is drawn over the middle of the ring.
        Box(
            modifier = Modifier.size(40.dp),
            contentAlignment = Alignment.Center
        ) {
            Canvas(modifier = Modifier.size(40.dp)) {
                // Draws a full 360-degree circle in the background color as the empty track that
                // the score arc is drawn over.
                drawArc(
                    color = geometricBackground,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = Stroke(width = 3.5.dp.toPx(), cap = StrokeCap.Round)
                )
                // A start angle of -90 begins the arc at the top of the circle, because 0 degrees
                // points to the right. The arc sweeps clockwise in proportion to the score: 75
                // gives 360 × 0.75 = 270 degrees, which ends at nine o'clock. The sweep gradient
                // runs from the full color to 80% alpha.
                drawArc(
                    brush = Brush.sweepGradient(listOf(color, color.copy(alpha = 0.8f))),
                    startAngle = -90f,
                    sweepAngle = 360f * (score / 100f),
                    useCenter = false,
                    style = Stroke(width = 3.5.dp.toPx(), cap = StrokeCap.Round)
                )
            }

            // Shows the raw integer with a percent sign appended, so a score of 75 reads "75%".
            Text(
                text = "$score%",
                color = geometricTextPrimary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }

        Spacer(Modifier.width(12.dp))

        // weight(1f) gives this column all the width left over after the 40dp gauge and the 12dp
        // spacer, so long reason text wraps inside it.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icon and name are grouped in their own row, so SpaceBetween treats them as one
                // item on the left and places the rating word on the right.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = icon,
                        contentDescription = name,
                        modifier = Modifier.size(15.dp),
                        tint = color
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = name,
                        color = geometricTextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // The branches are checked from the highest threshold down, so the first match
                // wins: 80 and above give "Optimal", 79 gives "Good", 60 gives "Good", 40 gives
                // "Fair", and 39 or any negative value gives "Poor".
                Text(
                    text = when {
                        score >= 80 -> "Optimal"
                        score >= 60 -> "Good"
                        score >= 40 -> "Fair"
                        else -> "Poor"
                    },
                    color = color,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            Spacer(Modifier.height(2.dp))

            // The reason string is displayed exactly as supplied, below the name line with a 2dp
            // gap.
            Text(
                text = reason,
                color = geometricTextSecondary,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Builds the commute card from CommuteInfo. It shows a header with the road-risk badge, then two
 * matching panels holding the status and advice for the morning and evening windows.
 */
@Composable
fun CommutePlannerCard(
    commute: CommuteInfo,
    onTestCommuteAlert: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Compares the whole risk string exactly, so case matters. "HAZARDOUS" gets the alert colors
    // and "MODERATE" gets amber. Any other value, including a lowercase or empty string, falls
    // through to the green set. The Triple is destructured into text, background and border
    // colors, in that order.
    val (riskColor, riskBgColor, riskBorderColor) = when (commute.roadRiskLevel) {
        "HAZARDOUS" -> Triple(geometricAlertText, geometricAlertBg, geometricAlertBorder)
        "MODERATE" -> Triple(geometricAmber, Color(0xFF2E1C0A), geometricAmber.copy(alpha = 0.3f))
        else -> Triple(geometricGreen, Color(0xFF0A261D), geometricGreen.copy(alpha = 0.3f))
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("commute_planner_card"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = geometricSurface),
        border = BorderStroke(1.dp, geometricBorderSubtle)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The left side groups the car icon and the title, and the risk badge sits at the
            // right end of the row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.DirectionsCar,
                        contentDescription = "Commute Planner",
                        modifier = Modifier.size(18.dp),
                        tint = geometricBlue
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "COMMUTE ROUTE PLANNER",
                        color = geometricTextSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // The badge's background and border come from the colors chosen above, and its 8dp
                // corner radius is set separately on both.
                Box(
                    modifier = Modifier
                        .background(riskBgColor, RoundedCornerShape(8.dp))
                        .border(1.dp, riskBorderColor, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    // Appends " RISK" to the level string as it is, so "MODERATE" reads "MODERATE
                    // RISK". A value that matched no branch is still shown word for word, in
                    // green.
                    Text(
                        text = "${commute.roadRiskLevel} RISK",
                        color = riskColor,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Morning Stats
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(geometricInnerSurface, RoundedCornerShape(12.dp))
                    .border(1.dp, geometricBorderSubtle, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // The hours in this heading are fixed text and do not come from the commute data.
                Text(
                    text = "MORNING COMMUTE (7 - 9 AM)",
                    color = geometricAmber,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp,
                    style = MaterialTheme.typography.labelSmall
                )
                // The morning status is shown in larger primary text, with the advice below it in
                // smaller secondary text with a 15sp line height for wrapped lines.
                Text(text = commute.morningStatus, color = geometricTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text(text = commute.morningAdvice, color = geometricTextSecondary, fontSize = 11.5.sp, lineHeight = 15.sp, style = MaterialTheme.typography.bodySmall)
            }

            // Evening Stats
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(geometricInnerSurface, RoundedCornerShape(12.dp))
                    .border(1.dp, geometricBorderSubtle, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                // The evening panel copies the morning panel's layout but uses violet in place of
                // amber for its heading, again with fixed hours in the text.
                Text(
                    text = "EVENING COMMUTE (5 - 7 PM)",
                    color = geometricViolet,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.8.sp,
                    style = MaterialTheme.typography.labelSmall
                )
                // The evening status and advice are styled the same way as the morning pair, so
                // any style change should be made in both panels.
                Text(text = commute.eveningStatus, color = geometricTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text(text = commute.eveningAdvice, color = geometricTextSecondary, fontSize = 11.5.sp, lineHeight = 15.sp, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
