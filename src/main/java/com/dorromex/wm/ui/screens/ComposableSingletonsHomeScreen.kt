/*
 * Keeps three small composable slots as single lambda instances: a settings icon and a refresh
 * icon, both 16 dp and tinted from theme colours, and a Retry label in the same blue as the
 * refresh icon. The icons take no receiver, but the label needs a RowScope receiver, so it can
 * only be invoked as row content.
 */
package com.dorromex.wm.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorromex.wm.ui.theme.geometricBlue
import com.dorromex.wm.ui.theme.geometricTextPrimary

internal object ComposableSingletonsHomeScreen {

    internal val settingsIcon = @Composable { Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = "Settings and locations",
        modifier = Modifier.size(16.dp),
        tint = geometricTextPrimary
    ) }

    internal val refreshIcon = @Composable { Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Refresh",
        modifier = Modifier.size(16.dp),
        tint = geometricBlue
    ) }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry", color = geometricBlue)
    }
}
