/*
 * Licence and update UI in Compose: two full-screen blocking screens built on one shared frame, a
 * trial reminder, a key entry dialog, an update offer and a settings card. All of them except the
 * settings card are driven only by their parameters and report back through callbacks, so the
 * caller decides when each appears; the key entry dialog holds nothing but the text being typed.
 * The settings card reads licenseState from WeatherViewModel itself and calls the model for update
 * checks, unbinding and opening activation. Every store or portal link goes through
 * openLicensePage.
 */
package com.dorromex.wm.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.license.AppUpdateDownloader
import com.dorromex.wm.license.LicenseConfig
import com.dorromex.wm.license.LicenseState
import com.dorromex.wm.license.UpdateInfo
import com.dorromex.wm.ui.WeatherViewModel
import com.dorromex.wm.ui.theme.geometricAmber
import com.dorromex.wm.ui.theme.geometricBackground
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

/**
 * Opens a store or portal page in the browser; a device without one gets a toast instead of a crash.
 */
private fun openLicensePage(context: Context, url: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the intent start even when the context passed in is not an
        // activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // Reached when, for example, no installed app can view the URL and startActivity throws
        // ActivityNotFoundException.
        Toast.makeText(context, "Unable to open $url", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Full-screen frame shared by the two blocking screens: a tinted icon, a title, the server's
 * message and the device id the licence is bound to, followed by the screen's own buttons.
 */
@Composable
private fun LicenseBlockingScreen(
    icon: ImageVector,
    tint: Color,
    title: String,
    message: String,
    deviceId: String,
    tag: String,
    buttons: @Composable () -> Unit
) {
    // spacedBy with CenterVertically keeps the children 14 dp apart and centres the whole block on
    // screen, so short and long messages both sit mid-screen. The tag passed in lets tests tell
    // the two screens apart.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(geometricBackground)
            .padding(28.dp)
            .testTag(tag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(56.dp), tint = tint)
        Text(title, color = geometricTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        // The message is shown exactly as the caller passes it, so its length sets the height of
        // the centred block.
        Text(message, color = geometricTextSecondary, fontSize = 13.5.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
        // Monospace keeps each character of the id distinct when a user reads it out or copies it
        // by hand.
        Text(
            text = "Device ID: $deviceId",
            color = geometricTextMuted,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier
                .background(geometricInnerSurface, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp)
        )
        Spacer(Modifier.height(6.dp))
        // The caller's buttons are placed inside the same Column, so they stack under the device
        // id with the same 14 dp spacing.
        buttons()
    }
}

/**
 * Shown while no trial or licence could be confirmed because the server was never reached.
 * Retry runs the handshake again; a key can still be entered, or a licence bought online.
 */
@Composable
fun InitialHandshakeScreen(
    message: String,
    deviceId: String,
    isConnecting: Boolean,
    onRetry: () -> Unit,
    onManualActivate: () -> Unit
) {
    val context = LocalContext.current
    LicenseBlockingScreen(Icons.Default.CloudSync, geometricBlue, "Connect to Start Your Trial", message, deviceId, "handshake_screen") {
        // Retry is the primary action here; tests press it through the handshake_retry_button tag.
        Button(
            onClick = onRetry,
            enabled = !isConnecting,
            modifier = Modifier.fillMaxWidth().testTag("handshake_retry_button"),
            colors = ButtonDefaults.buttonColors(containerColor = geometricBlueDark, contentColor = geometricTextPrimary)
        ) {
            // The spinner replaces the icon while a handshake is running; the button is disabled
            // meanwhile, as the view model ignores a second retry anyway.
            if (isConnecting) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = geometricBlue, strokeWidth = 2.dp)
            } else {
                Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The label follows isConnecting as well, so the button reads Connecting... for as
            // long as the spinner shows.
            Text(if (isConnecting) "Connecting..." else "Retry Connection", fontSize = 14.sp, fontWeight = FontWeight.Black)
        }
        // Key entry goes through the caller's onManualActivate; the amber border marks it as the
        // secondary choice.
        OutlinedButton(
            onClick = onManualActivate,
            modifier = Modifier.fillMaxWidth(),
            border = BorderStroke(1.dp, geometricAmber),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = geometricTextPrimary),
            content = HaveLicenseKeyButtonContent
        )
        // The least prominent action opens the store page in the browser.
        TextButton(
            onClick = { openLicensePage(context, LicenseConfig.STORE_URL) },
            content = PurchaseLicenseOnlineTextButtonContent
        )
    }
}

/**
 * Replaces the app once the trial has ended or the licence is locked; the only ways on are a key
 * or a purchase.
 */
@Composable
fun TrialExpiredLockScreen(
    message: String,
    deviceId: String,
    onManualActivate: () -> Unit
) {
    val context = LocalContext.current
    // The title is built from LicenseConfig.APP_NAME, so changing the name there changes this
    // screen too.
    LicenseBlockingScreen(Icons.Default.Lock, geometricCoral, "${LicenseConfig.APP_NAME} Is Locked", message, deviceId, "trial_expired_lock_screen") {
        // Key entry comes first, as the filled primary button.
        Button(
            onClick = onManualActivate,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = geometricBlueDark, contentColor = geometricTextPrimary),
            content = EnterLicenseKeyButtonContent
        )
        // The amber fill sets purchase apart from key entry.
        Button(
            onClick = { openLicensePage(context, LicenseConfig.STORE_URL) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = geometricAmber, contentColor = geometricBackground),
            content = PurchaseLicenseOnlineButtonContent
        )
        // This link opens LicenseConfig.PORTAL_URL rather than the store page.
        TextButton(
            onClick = { openLicensePage(context, LicenseConfig.PORTAL_URL) },
            content = ManageDevicesTextButtonContent
        )
    }
}

/**
 * Reminder shown on a launch that is running on the trial, with the days it has left.
 */
@Composable
fun TrialStartupDialog(
    daysLeft: Int,
    onActivate: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // A tap outside the dialog or a back press calls onDismiss, the same path as the continue
    // button, so both simply close the reminder.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = geometricSurface,
        icon = { Icon(Icons.Default.HourglassTop, contentDescription = null, tint = geometricAmber) },
        title = { Text("Free Trial Active", color = geometricTextPrimary, fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The noun follows daysLeft: 1 gives "1 day left", while 0 or 5 give "0 days" and
                // "5 days". The test tag lets tests read the count.
                Text(
                    text = "$daysLeft ${if (daysLeft == 1) "day" else "days"} left in your free trial of ${LicenseConfig.APP_NAME}.",
                    color = geometricTextSecondary,
                    fontSize = 13.5.sp,
                    modifier = Modifier.testTag("trial_days_left")
                )
                // The store and portal links leave the dialog open, since neither calls onDismiss.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = { openLicensePage(context, LicenseConfig.STORE_URL) }, content = BuyLicenseTextButtonContent)
                    TextButton(onClick = { openLicensePage(context, LicenseConfig.PORTAL_URL) }, content = CustomerPortalTextButtonContent)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onActivate,
                colors = ButtonDefaults.buttonColors(containerColor = geometricBlueDark, contentColor = geometricTextPrimary),
                content = ActivateNowButtonContent
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ContinueSessionButtonContent) }
    )
}

/**
 * Key entry. The key is passed on as typed; LicenseManager trims it, rejects a blank one and asks
 * the server, and its error comes back here through [error].
 */
@Composable
fun LicenseActivationDialog(
    isActivating: Boolean,
    error: String?,
    onActivate: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The typed key lives only in this dialog and starts empty each time the dialog enters
    // composition; remember, unlike rememberSaveable, does not keep it across a configuration
    // change.
    var key by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = geometricSurface,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Activate License", color = geometricTextPrimary, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                // The close icon in the title is the way to cancel, because the dismiss slot below
                // holds the buy button.
                IconButton(onClick = onDismiss, content = LicenseCloseIcon)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The field is disabled while a key is being checked, so the text cannot change
                // under a running request.
                OutlinedTextField(
                    value = key,
                    onValueChange = { key = it },
                    modifier = Modifier.fillMaxWidth().testTag("license_key_field"),
                    label = ProductLicenseKeyLabel,
                    placeholder = LicenseKeyPlaceholder,
                    trailingIcon = if (key.isNotEmpty()) {
                        { IconButton(onClick = { key = "" }, content = LicenseClearIcon) }
                    } else null,
                    singleLine = true,
                    enabled = !isActivating
                )
                // The error comes from the caller and stays on screen until the caller passes
                // null, even while the user edits the key.
                if (error != null) {
                    Text(error, color = geometricCoral, fontSize = 12.sp, modifier = Modifier.testTag("activation_error"))
                }
                if (isActivating) {
                    // A progress row appears under the field for as long as isActivating is true.
                    VerifyingRow()
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onActivate(key) },
                enabled = !isActivating,
                colors = ButtonDefaults.buttonColors(containerColor = geometricBlueDark, contentColor = geometricTextPrimary),
                content = ActivateKeyButtonContent
            )
        },
        dismissButton = {
            OutlinedButton(
                onClick = { openLicensePage(context, LicenseConfig.STORE_URL) },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = geometricAmber),
                content = BuyLicenseButtonContent
            )
        }
    )
}

/**
 * Offers the version the server reported. Both download buttons close the dialog once the
 * download or the browser has been handed the URL.
 */
@Composable
fun InAppUpdateDialog(
    updateInfo: UpdateInfo,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("update_dialog"),
        containerColor = geometricSurface,
        icon = { Icon(Icons.Default.SystemUpdate, contentDescription = null, tint = geometricGreen) },
        title = { Text("${updateInfo.appName} v${updateInfo.latestVersion}", color = geometricTextPrimary, fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Installed version, file size and requirements are joined with middle dots on one
                // muted line, exactly as held in updateInfo.
                Text(
                    text = "Installed v${updateInfo.currentVersion} · ${updateInfo.fileSize} · ${updateInfo.minRequirements}",
                    color = geometricTextMuted,
                    fontSize = 11.5.sp
                )
                // The feature text is shown as given, with no trimming or length limit.
                Text(updateInfo.features, color = geometricTextSecondary, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(4.dp))
                // Tapping does not close the dialog itself; closing is left to the downloader,
                // which receives onDismiss as onDownloadStarted.
                Button(
                    onClick = {
                        AppUpdateDownloader.downloadAndInstall(
                            context, updateInfo.downloadUrl, updateInfo.appName, updateInfo.latestVersion,
                            onDownloadStarted = onDismiss
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = geometricGreen, contentColor = geometricBackground),
                    content = DownloadInstallButtonContent
                )
                // The browser route closes the dialog right after handing off the URL, whatever
                // the browser then does.
                OutlinedButton(
                    onClick = { AppUpdateDownloader.fallbackToBrowser(context, updateInfo.downloadUrl); onDismiss() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = geometricTextPrimary),
                    content = DownloadViaBrowserButtonContent
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = RemindMeLaterTextButtonContent) }
    )
}

/**
 * Licence card of the settings tab: the current licence state, the device id (copyable for
 * support), the update check, unbinding this device, and activation or purchase while unlicensed.
 */
@Composable
fun LicenseSettingsCard(model: WeatherViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // collectAsState recomposes the card with each new licence state.
    val state by model.licenseState.collectAsState()
    // Unbinding takes a second, confirming tap; this flag shows the dialog at the end of the
    // function.
    var confirmUnbind by remember { mutableStateOf(false) }
    // remember reads the device id once, for as long as the card stays in composition.
    val deviceId = remember { model.getDeviceId() }
    // The Boolean outcome is ignored, so every message appears as a short toast, whether or not
    // the action succeeded.
    val toast = { _: Boolean, msg: String -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }

    Card(
        modifier = modifier.fillMaxWidth().testTag("license_settings_card"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = geometricSurface),
        border = BorderStroke(1.dp, geometricBorderSubtle)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = "LICENSE & UPDATES",
                color = geometricTextSecondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
                style = MaterialTheme.typography.labelSmall
            )
            // Title and detail of each state; Checking shows the verifying row instead.
            val (title, detail, color) = when (val s = state) {
                is LicenseState.Active -> Triple("${s.tier} License", "Licensed to ${s.customerName} · Expires ${s.expiresAt}", geometricGreen)
                is LicenseState.Trial -> Triple("Free Trial", s.message, geometricAmber)
                is LicenseState.TrialExpired -> Triple("Trial Expired", s.message, geometricCoral)
                is LicenseState.Locked -> Triple("Locked", s.reason, geometricCoral)
                is LicenseState.HandshakeRequired -> Triple("Not Verified", s.message, geometricTextMuted)
                // Checking gets empty text, which never shows because the verifying row replaces
                // both texts in that state.
                LicenseState.Checking -> Triple("", "", geometricBlue)
            }
            // Checking is compared by equality rather than with is, because it is a single object
            // and not a class with fields.
            if (state == LicenseState.Checking) {
                VerifyingRow()
            } else {
                Text(title, color = color, fontSize = 15.sp, fontWeight = FontWeight.Black, modifier = Modifier.testTag("license_state_title"))
                Text(detail, color = geometricTextSecondary, fontSize = 12.sp)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(geometricInnerSurface, RoundedCornerShape(10.dp))
                    .padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Device ID: $deviceId", color = geometricTextMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
                // getSystemService can return null, and in that case ?. skips the copy.
                IconButton(onClick = {
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("Device ID", deviceId))
                    Toast.makeText(context, "Device ID copied", Toast.LENGTH_SHORT).show()
                }, content = CopyLicenseKeyIcon)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The outcome of the check comes back through the toast lambda.
                OutlinedButton(
                    onClick = { model.checkForUpdatesManually(toast) },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = geometricBlue),
                    content = CheckUpdatesButtonContent
                )
                // This only raises the confirmation; nothing is unbound until the user accepts it.
                OutlinedButton(
                    onClick = { confirmUnbind = true },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = geometricCoral),
                    content = UnbindDeviceButtonContent
                )
            }
            // Activation and purchase appear in every state except Active, Checking included.
            if (state !is LicenseState.Active) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { model.openActivationDialog() },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = geometricBlueDark, contentColor = geometricTextPrimary),
                        content = ActivateButtonContent
                    )
                    OutlinedButton(
                        onClick = { openLicensePage(context, LicenseConfig.STORE_URL) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = geometricAmber),
                        content = BuyPassButtonContent
                    )
                }
            }
        }
    }

    // The dialog is composed outside the Card, but as a dialog it opens in its own window either
    // way.
    if (confirmUnbind) {
        // The confirm button clears the flag before calling deactivateLicense, so the dialog
        // closes at once while the model does its work.
        AlertDialog(
            onDismissRequest = { confirmUnbind = false },
            containerColor = geometricSurface,
            title = UnbindConfirmationTitle,
            text = UnbindConfirmationBody,
            confirmButton = {
                Button(
                    onClick = { confirmUnbind = false; model.deactivateLicense(toast) },
                    colors = ButtonDefaults.buttonColors(containerColor = geometricCoral, contentColor = geometricBackground),
                    content = YesUnbindButtonContent
                )
            },
            dismissButton = { TextButton(onClick = { confirmUnbind = false }, content = CancelTextButtonContent) }
        )
    }
}
