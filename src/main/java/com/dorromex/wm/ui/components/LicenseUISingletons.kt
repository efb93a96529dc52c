/*
 * Holds stateless composable lambdas, each built once as a top-level value and then reused as slot
 * content by the license, update and unbind screens. Lambdas with a RowScope receiver can only be
 * passed where row content is expected, such as a Material3 Button's content parameter. Those with
 * no receiver fit icon, label, placeholder or dialog-title slots. None take parameters, so the
 * wording, sizes and theme colours are fixed, and a caller that needs a variant must add a new
 * value.
 */
package com.dorromex.wm.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeviceHub
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorromex.wm.ui.theme.geometricAmber
import com.dorromex.wm.ui.theme.geometricBlue
import com.dorromex.wm.ui.theme.geometricCoral
import com.dorromex.wm.ui.theme.geometricTextMuted
import com.dorromex.wm.ui.theme.geometricTextSecondary

// Shared composable content for the license screens' buttons, icons and dialogs.

internal val CopyLicenseKeyIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ContentCopy, "Copy License Key", modifier = Modifier.size(16.dp), tint = geometricTextSecondary)
}

/**
 * The icon has no content description, so accessibility services announce only the Text label. The
 * 15dp icon and 6dp gap set the spacing that the smaller action buttons below share.
 */
internal val CheckUpdatesButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.SystemUpdate, null, modifier = Modifier.size(15.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Check Updates", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * Uses the same 15dp icon and 6dp spacing as CheckUpdatesButtonContent, so the two buttons line up
 * when placed together.
 */
internal val UnbindDeviceButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.LockOpen, null, modifier = Modifier.size(15.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Unbind Device", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * maxLines = 1 stops the label from wrapping in a narrow button, at the cost of clipping it. The
 * Black weight marks this as the stronger action next to BuyPassButtonContent's Bold.
 */
internal val ActivateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Key, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Activate", fontSize = 12.5.sp, fontWeight = FontWeight.Black, maxLines = 1)
}

/**
 * Keeps the 12.5sp size and single-line limit of ActivateButtonContent, so the pair stays the same
 * height.
 */
internal val BuyPassButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ShoppingCart, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Buy Pass", fontSize = 12.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

/**
 * Unlike ActivateButtonContent, this sets no maxLines, so the label can wrap onto a second line if
 * the button is too narrow.
 */
internal val ActivateKeyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Key, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Activate Key", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

internal val BuyLicenseButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ShoppingCart, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Buy License", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * The ColumnScope receiver means callers must invoke this inside a Column, even though the body
 * uses no ColumnScope members. The Row adds 18dp padding on every side and a 12dp gap between the
 * spinner and the message.
 */
internal val VerifyingRow: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // No progress value is passed, so the indicator is indeterminate and keeps spinning until
        // the composable leaves the composition.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = geometricBlue,
            strokeWidth = 2.5.dp
        )
        // The explicit fontSize takes precedence over the size in bodySmall, so the message always
        // renders at 12sp. The text wraps within the remaining row width.
        Text(
            text = "Verifying license and hardware binding status with Titan server...",
            color = geometricTextSecondary,
            style = MaterialTheme.typography.bodySmall,
            fontSize = 12.sp
        )
    }
}

/**
 * This content has no text beside it, so the "Close" description is its only accessible label.
 */
internal val LicenseCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Close", tint = geometricTextSecondary)
}

internal val ProductLicenseKeyLabel: @Composable () -> Unit = {
    Text("Product License Key", fontSize = 12.sp)
}

/**
 * Shows the expected key layout in a muted colour and sets no input rules itself.
 */
internal val LicenseKeyPlaceholder: @Composable () -> Unit = {
    Text("WMON-XXXX-XXXX-XXXX", color = geometricTextMuted)
}

/**
 * Uses the same Close glyph as LicenseCloseIcon. The different description lets assistive
 * technology tell clearing the field apart from closing the screen.
 */
internal val LicenseClearIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Clear", tint = geometricTextMuted)
}

/**
 * The explicit Text colour and Icon tint override any content colour the enclosing button
 * supplies, so the amber stays the same in any container.
 */
internal val BuyLicenseTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ShoppingCart, contentDescription = null, modifier = Modifier.size(14.dp), tint = geometricAmber)
    Spacer(modifier = Modifier.width(4.dp))
    Text("Buy License", color = geometricAmber, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

/**
 * Matches BuyLicenseTextButtonContent's 14dp icon, 4dp gap and 11.5sp single line, so the two can
 * sit side by side at equal height.
 */
internal val CustomerPortalTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.DeviceHub, contentDescription = null, modifier = Modifier.size(14.dp), tint = geometricTextSecondary)
    Spacer(modifier = Modifier.width(4.dp))
    Text("Customer Portal", color = geometricTextSecondary, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

/**
 * The larger 13sp Black label with a 16dp icon makes this heavier than ActivateButtonContent.
 */
internal val ActivateNowButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Key, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Activate Now", fontSize = 13.sp, fontWeight = FontWeight.Black)
}

/**
 * Has only a text label and no colour, so it takes its colour and weight from the surrounding
 * button's content style.
 */
internal val ContinueSessionButtonContent: @Composable RowScope.() -> Unit = {
    Text("Continue Session", fontSize = 12.sp)
}

/**
 * Uses 18dp icons with an 8dp gap, the largest button sizing here, shared with
 * PurchaseLicenseOnlineButtonContent and HaveLicenseKeyButtonContent.
 */
internal val EnterLicenseKeyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Key, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text("Enter License Key", fontSize = 14.sp, fontWeight = FontWeight.Black)
}

internal val PurchaseLicenseOnlineButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ShoppingCart, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text("Purchase License Online", fontSize = 13.5.sp, fontWeight = FontWeight.Black)
}

/**
 * Has no weight or maxLines, so this long label can wrap when space is short.
 */
internal val ManageDevicesTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.OpenInBrowser, contentDescription = null, modifier = Modifier.size(14.dp), tint = geometricTextSecondary)
    Spacer(modifier = Modifier.width(6.dp))
    Text("Manage Devices in Customer Portal", color = geometricTextSecondary, fontSize = 11.5.sp)
}

/**
 * Only the icon is tinted amber. The text inherits its colour from the container.
 */
internal val HaveLicenseKeyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Key, contentDescription = null, modifier = Modifier.size(18.dp), tint = geometricAmber)
    Spacer(modifier = Modifier.width(8.dp))
    Text("I Have a License Key", fontSize = 13.5.sp, fontWeight = FontWeight.Black)
}

/**
 * Matches ManageDevicesTextButtonContent's 14dp icon and 6dp gap, but sets Bold and amber.
 */
internal val PurchaseLicenseOnlineTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ShoppingCart, contentDescription = null, modifier = Modifier.size(14.dp), tint = geometricAmber)
    Spacer(modifier = Modifier.width(6.dp))
    Text("Purchase License Online", color = geometricAmber, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * Sets no fontSize, so the label uses the size from the ambient text style of the enclosing
 * button.
 */
internal val DownloadInstallButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text("Download & Install APK", fontWeight = FontWeight.Black)
}

internal val DownloadViaBrowserButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.OpenInBrowser, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text("Download via Browser", fontSize = 12.sp)
}

/**
 * The muted colour gives this dismiss option less visual weight than the download actions.
 */
internal val RemindMeLaterTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("Remind Me Later", color = geometricTextMuted, fontSize = 11.5.sp)
}

/**
 * Takes no receiver so that it fits a dialog title slot. The Row keeps the warning icon and the
 * title on one vertical centre line.
 */
internal val UnbindConfirmationTitle: @Composable () -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = geometricCoral
        )
        // The 8dp gap matches the spacing used by the larger buttons.
        Spacer(modifier = Modifier.width(8.dp))
        // The hard-coded White colour overrides the dialog's title content colour, whatever the
        // theme provides.
        Text("Unbind This Device?", color = Color.White, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * The colour is a fixed literal rather than a theme value, so changing the theme leaves this body
 * text unchanged. The 19sp line height spaces the wrapped lines for easier reading.
 */
internal val UnbindConfirmationBody: @Composable () -> Unit = {
    Text(
        text = "Unregistering will release your hardware device binding on the license server and return the app to trial mode. Are you sure you want to proceed?",
        color = Color(0xFFCBD5E1),
        style = MaterialTheme.typography.bodySmall,
        fontSize = 13.sp,
        lineHeight = 19.sp
    )
}

/**
 * Has no colour of its own, so the confirm button's content colour applies. It is designed to pair
 * with CancelTextButtonContent in the unbind dialog.
 */
internal val YesUnbindButtonContent: @Composable RowScope.() -> Unit = {
    Text("Yes, Unbind Device", fontWeight = FontWeight.Bold)
}

/**
 * The secondary colour is set explicitly, so the dismiss label looks the same in any button type
 * it is placed in.
 */
internal val CancelTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancel", color = geometricTextSecondary)
}
