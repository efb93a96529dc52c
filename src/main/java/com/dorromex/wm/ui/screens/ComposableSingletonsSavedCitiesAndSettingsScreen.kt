/*
 * Holds the composable pieces of a city search field and a settings help card as lambdas created
 * once with the object: a placeholder, a leading search icon, clear and delete icons, and a block
 * of widget instructions. The icons have fixed sizes and theme tints. The help block needs a
 * ColumnScope receiver and nests its own padded Column.
 */
package com.dorromex.wm.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.ui.theme.geometricBlue
import com.dorromex.wm.ui.theme.geometricTextMuted
import com.dorromex.wm.ui.theme.geometricTextSecondary

internal object ComposableSingletonsSavedCitiesAndSettingsScreen {

    internal val searchPlaceholder = @Composable { Text(
        text = "Search city (e.g. Tokyo, London, Paris)...",
        color = geometricTextMuted,
        fontSize = 13.sp
    ) }

    /**
     * contentDescription is null, so accessibility services skip this icon as decoration, whereas
     * the clear and delete icons below are announced by their labels.
     */
    internal val searchIcon = @Composable { Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = geometricBlue
    ) }

    internal val clearSearchIcon = @Composable { Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Clear",
        modifier = Modifier.size(16.dp),
        tint = geometricTextSecondary
    ) }

    internal val deleteIcon = @Composable { Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = "Delete",
        modifier = Modifier.size(15.dp),
        tint = geometricTextMuted
    ) }

    /**
     * The inner Column adds 16 dp of padding and 8 dp between the heading row and the body text,
     * whatever spacing the calling column uses.
     */
    internal val widgetHelpContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Widgets,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = geometricBlue
                )
                // An 8 dp Spacer separates the widget icon from the heading, and the Row centres
                // both vertically, so the 18 dp icon lines up with the 11 sp text.
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "ANDROID HOME WIDGET",
                    color = geometricTextSecondary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The steps are joined into one string with embedded newlines, so they render as a
            // single Text; a 17 sp lineHeight on 12 sp text sets the gap between those lines.
            Text(
                text = "To place the real-time glanceable weather widget:\n" +
                    "1. Long-press on any empty spot on your Home Screen.\n" +
                    "2. Select 'Widgets' and scroll to 'Weather Monitor'.\n" +
                    "3. Drag and position the widget for instant conditions, temperature, and alert status.",
                color = geometricTextSecondary,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
