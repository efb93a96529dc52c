/*
 * Builds the alerts tab from three view-model flows: the weather UI state, the saved alert list
 * and the current location. Each is collected as Compose state, so the screen recomposes whenever
 * any of them emits. Weather data comes from a successful load or, after an error, from the cached
 * data the error state carries; while loading there is none. Live alerts and stored history both
 * render through AlertEntryCard, and empty or missing data falls back to a short muted note from
 * AlertsNote.
 */
package com.dorromex.wm.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.data.model.AlertSeverity
import com.dorromex.wm.ui.WeatherUiState
import com.dorromex.wm.ui.WeatherViewModel
import com.dorromex.wm.ui.components.CommutePlannerCard
import com.dorromex.wm.ui.components.alertSeverityColors
import com.dorromex.wm.ui.theme.geometricAlertBg
import com.dorromex.wm.ui.theme.geometricAlertBorder
import com.dorromex.wm.ui.theme.geometricAlertText
import com.dorromex.wm.ui.theme.geometricBackground
import com.dorromex.wm.ui.theme.geometricBlue
import com.dorromex.wm.ui.theme.geometricBlueBorder
import com.dorromex.wm.ui.theme.geometricBlueDark
import com.dorromex.wm.ui.theme.geometricBorderSubtle
import com.dorromex.wm.ui.theme.geometricInnerSurface
import com.dorromex.wm.ui.theme.geometricSurface
import com.dorromex.wm.ui.theme.geometricTextMuted
import com.dorromex.wm.ui.theme.geometricTextPrimary
import com.dorromex.wm.ui.theme.geometricTextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Alerts tab: the loaded weather's current alerts, the stored alert history, the commute outlook
 * and the two buttons that post test notifications.
 */
@Composable
fun AlertsAndCommuteScreen(
    model: WeatherViewModel,
    modifier: Modifier = Modifier
) {
    val uiState by model.uiState.collectAsState()
    val savedAlerts by model.savedAlerts.collectAsState()
    val currentLocation by model.currentLocation.collectAsState()
    // An error that still carries cached data keeps showing the last loaded alerts and commute.
    // Loading, or an error whose cached data is null, leaves data null, which hides the commute
    // card and turns the active-alerts section into a note.
    val data = when (val state = uiState) {
        is WeatherUiState.Success -> state.data
        is WeatherUiState.Error -> state.cachedData
        WeatherUiState.Loading -> null
    }
    // The pattern gives the abbreviated month, the day of the month and 24-hour time. It is built
    // again on every recomposition, using the device's default locale and the system time zone,
    // and is shared by the live and stored alert footers.
    val timeFormat = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(geometricBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 44.dp, bottom = 96.dp)
            .testTag("alerts_commute_screen"),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Column {
            SectionTitle("ALERTS & COMMUTE")
            Text(
                text = currentLocation.name,
                style = MaterialTheme.typography.titleMedium,
                color = geometricTextPrimary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 19.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // weight(1f) on both buttons splits the row evenly. Each button only calls the view model,
        // which does the posting.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(
                onClick = { model.sendTestSevereAlert() },
                modifier = Modifier
                    .weight(1f)
                    .testTag("test_severe_alert_button"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = geometricAlertBg,
                    contentColor = geometricAlertText
                ),
                border = BorderStroke(1.dp, geometricAlertBorder),
                content = ComposableSingletonsAlertsAndCommuteScreen.testSevereAlertLabel
            )
            // The commute card further down calls the same sendTestCommuteBriefing, so this button
            // and the card's test action trigger one path.
            Button(
                onClick = { model.sendTestCommuteBriefing() },
                modifier = Modifier
                    .weight(1f)
                    .testTag("test_commute_brief_button"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = geometricBlueDark,
                    contentColor = geometricBlue
                ),
                border = BorderStroke(1.dp, geometricBlueBorder),
                content = ComposableSingletonsAlertsAndCommuteScreen.testCommuteBriefLabel
            )
        }

        // ---- Current alerts ----
        SectionTitle("ACTIVE ALERTS")
        // The null check must come first, because the later branches read data.activeAlerts
        // through the smart cast it gives. With no data, an Error shows its own message and
        // Loading shows the fetching text. An alert's advice is appended on a new line only when
        // it is not blank, so alerts without advice get no trailing empty line.
        when {
            data == null -> AlertsNote(
                (uiState as? WeatherUiState.Error)?.message ?: "Fetching Real-time Weather Data..."
            )
            data.activeAlerts.isEmpty() -> AlertsNote("No active alerts for ${data.locationName}.")
            else -> data.activeAlerts.forEach { alert ->
                AlertEntryCard(
                    title = alert.title,
                    description = if (alert.advice.isBlank()) alert.description else "${alert.description}\n${alert.advice}",
                    severity = alert.severity,
                    footer = timeFormat.format(Date(alert.timestamp))
                )
            }
        }

        // ---- Commute outlook ----
        if (data != null) {
            // Shown only once some weather is available, fresh or cached, because commuteCondition
            // is read from that data.
            CommutePlannerCard(
                commute = data.commuteCondition,
                onTestCommuteAlert = { model.sendTestCommuteBriefing() }
            )
        }

        // ---- Alert history ----
        SectionTitle("ALERT HISTORY")
        // History comes from the savedAlerts flow, not from the loaded weather, so it still shows
        // while loading or after an error with no cache.
        if (savedAlerts.isEmpty()) {
            AlertsNote("No alerts recorded yet.")
        } else {
            // Stored severity is plain text, matched exactly against the enum names. Text that
            // matches no entry gives null, and the card then uses the neutral INFO style. The
            // footer joins location, sender and time with bullet separators.
            savedAlerts.forEach { alert ->
                AlertEntryCard(
                    title = alert.title,
                    description = alert.description,
                    severity = AlertSeverity.entries.firstOrNull { it.name == alert.severity },
                    footer = "${alert.locationName} • ${alert.sender} • ${timeFormat.format(Date(alert.timestamp))}"
                )
            }
        }
    }
}

/**
 * Muted small text used for the loading, error and empty placeholders in both alert sections.
 */
@Composable
private fun AlertsNote(text: String) {
    Text(
        text = text,
        color = geometricTextMuted,
        style = MaterialTheme.typography.bodySmall,
        fontSize = 12.sp
    )
}

/**
 * One alert, styled by severity: critical in the alert reds, warning amber, advisory blue, and
 * info or an unknown severity in the neutral surface colours.
 */
@Composable
private fun AlertEntryCard(
    title: String,
    description: String,
    severity: AlertSeverity?,
    footer: String
) {
    // The result is read in the order text, fill, border. A known severity takes all three from
    // alertSeverityColors; null takes the neutral surface triple, so the badge and the card border
    // always agree.
    val (textColor, bgColor, borderColor) = severity?.let { alertSeverityColors(it) }
        ?: Triple(geometricTextSecondary, geometricInnerSurface, geometricBorderSubtle)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = geometricSurface),
        border = BorderStroke(1.dp, borderColor)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    color = geometricTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f)
                )
                Box(
                    modifier = Modifier
                        .background(bgColor, RoundedCornerShape(8.dp))
                        .border(1.dp, borderColor, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    // Shows the enum name as it stands, for example WARNING. For null it shows
                    // INFO, which matches the neutral colours picked above.
                    Text(
                        text = severity?.name ?: "INFO",
                        color = textColor,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            Text(
                text = description,
                color = geometricTextSecondary,
                fontSize = 11.5.sp,
                lineHeight = 15.sp,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = footer,
                color = geometricTextMuted,
                fontSize = 10.sp,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
