/*
 * Keeps two composable lambdas in singleton objects, so each lambda instance is built once, when
 * its object is first used, and the same instance can be handed to callers on every recomposition.
 * The first is an extension on AnimatedVisibilityScope, so it fits only a slot that supplies that
 * scope. It stacks a divider above three safety items with 10 dp gaps. The second is a RowScope
 * extension that lays out an icon, a 6 dp spacer and a label in a row.
 */
package com.dorromex.wm.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Tsunami
import androidx.compose.material.icons.filled.WaterDamage
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.ui.theme.geometricBorderSubtle

internal object ComposableSingletonsEmergencyPreparednessCard {
    // Content shown inside the expandable safety guidance section
    val safetyActionsContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // It is the first child, so the 10 dp spacing also separates it from the first item;
            // its colour comes from the shared theme border colour.
            HorizontalDivider(color = geometricBorderSubtle)
            // Each item gets an icon, a heading and a guidance sentence, passed by position in
            // that order in all three calls.
            SafetyActionItem(
                Icons.Default.ElectricBolt,
                "Severe Lightning & Thunderstorms",
                "Seek enclosed shelter immediately. Stay away from windows, corded phones, and open bodies of water.",
            )
            SafetyActionItem(
                Icons.Default.WaterDamage,
                "Flash Floods & Water Inundation",
                "Never walk or drive across flooded roadways ('Turn Around, Don't Drown'). Move to higher ground.",
            )
            SafetyActionItem(
                Icons.Default.Tsunami,
                "High Winds & Tornado Warning",
                "Head to the lowest level interior room (basement, hallway, or bathroom) away from all exterior glass.",
            )
        }
    }
}

internal object ComposableSingletonsSevereAlertCard {
    // Content of the push notification button
    val pushAlertButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.NotificationsActive,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Send Push Notification Alert", fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
