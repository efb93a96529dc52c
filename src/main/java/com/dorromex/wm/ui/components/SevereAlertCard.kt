/*
 * Draws a vertical stack of alert banners followed by one full-width button. For each AlertItem,
 * the severity picks both the colour triple from alertSeverityColors and an icon in a matching
 * when. Both when expressions are exhaustive, so a new AlertSeverity value needs a branch in each
 * place. A banner shows the title beside a badge holding the severity name, then the description
 * and any advice. The button forwards each tap to onAlertNotify and does nothing else. An empty
 * alerts list leaves only the button.
 */
package com.dorromex.wm.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.data.model.AlertItem
import com.dorromex.wm.data.model.AlertSeverity
import com.dorromex.wm.ui.theme.geometricAlertBg
import com.dorromex.wm.ui.theme.geometricAlertBorder
import com.dorromex.wm.ui.theme.geometricAlertText
import com.dorromex.wm.ui.theme.geometricAmber
import com.dorromex.wm.ui.theme.geometricBlue
import com.dorromex.wm.ui.theme.geometricBlueBorder
import com.dorromex.wm.ui.theme.geometricBlueDark
import com.dorromex.wm.ui.theme.geometricBluePillBg
import com.dorromex.wm.ui.theme.geometricGreen
import com.dorromex.wm.ui.theme.geometricTextPrimary
import com.dorromex.wm.ui.theme.geometricTextSecondary

/**
 * One banner per alert in the order given, styled by severity, followed by the button that sends
 * the severe-weather push notification.
 */
@Composable
fun SevereAlertBanner(
    alerts: List<AlertItem>,
    onAlertNotify: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The 8 dp spacing applies between all children, so it separates the banners from each other
    // and also the last banner from the button. The testTag lets UI tests find the whole stack.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("severe_alert_banner"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Banners keep the list order with no sorting or filtering by severity, so a repeated
        // alert is drawn twice.
        alerts.forEach { alert ->
            val (accent, fill, outline) = alertSeverityColors(alert.severity)
            // Each branch here pairs with one in alertSeverityColors. The destructured accent
            // tints the icon, the title and the badge text; the fill is the banner background; the
            // outline draws both the banner border and the badge border.
            val icon = when (alert.severity) {
                AlertSeverity.CRITICAL -> Icons.Default.Error
                AlertSeverity.WARNING -> Icons.Default.Warning
                AlertSeverity.ADVISORY -> Icons.Default.Info
                AlertSeverity.INFO -> Icons.Default.CheckCircle
            }

            // The background comes before the border and the padding, so the fill and the 1 dp
            // outline share the 16 dp rounded shape and only the content is inset by 14 dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(fill, RoundedCornerShape(16.dp))
                    .border(1.dp, outline, RoundedCornerShape(16.dp))
                    .padding(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The content description is the raw enum name, for example CRITICAL, so screen
                // readers announce the same text the badge shows.
                Icon(imageVector = icon, contentDescription = alert.severity.name, modifier = Modifier.size(20.dp), tint = accent)
                Spacer(Modifier.width(10.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the title whatever width the badge leaves, so a long
                        // title wraps instead of pushing the badge out of the row.
                        Text(
                            text = alert.title,
                            color = accent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.weight(1f)
                        )
                        // The badge has no fill of its own: it reuses the outline colour on a
                        // tighter 8 dp corner and sits on the banner's background.
                        Box(
                            modifier = Modifier
                                .border(1.dp, outline, RoundedCornerShape(8.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            Text(text = alert.severity.name, color = accent, fontSize = 9.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Text(text = alert.description, color = geometricTextPrimary, fontSize = 11.5.sp, lineHeight = 15.sp, style = MaterialTheme.typography.bodySmall)
                    // Advice defaults to an empty string, so only alerts that carry some show the line.
                    if (alert.advice.isNotEmpty()) {
                        Text(text = alert.advice, color = geometricTextSecondary, fontSize = 11.sp, lineHeight = 14.sp, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        // The button has no enabled condition, so it stays clickable even when alerts is empty.
        // Its content is taken from ComposableSingletonsSevereAlertCard.pushAlertButtonContent
        // rather than written inline.
        Button(
            onClick = onAlertNotify,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = geometricBlueDark, contentColor = geometricTextPrimary),
            content = ComposableSingletonsSevereAlertCard.pushAlertButtonContent
        )
    }
}

/**
 * Accent, fill and outline of an alert's severity, the same pairs as the commute risk badge: critical
 * uses the alert palette, warning amber, advisory blue and info green.
 */
internal fun alertSeverityColors(severity: AlertSeverity): Triple<Color, Color, Color> = when (severity) {
    // Critical and advisory take all three colours from named theme values. Warning and info use a
    // literal fill and build their outline from the accent at 30 % alpha.
    AlertSeverity.CRITICAL -> Triple(geometricAlertText, geometricAlertBg, geometricAlertBorder)
    AlertSeverity.WARNING -> Triple(geometricAmber, Color(0xFF2E1C0A), geometricAmber.copy(alpha = 0.3f))
    AlertSeverity.ADVISORY -> Triple(geometricBlue, geometricBluePillBg, geometricBlueBorder)
    AlertSeverity.INFO -> Triple(geometricGreen, Color(0xFF0A261D), geometricGreen.copy(alpha = 0.3f))
}
