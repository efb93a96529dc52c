/*
 * Collapsible safety card: tapping the header row flips a remembered Boolean. That one value picks
 * the subtitle, the arrow and its spoken description, and whether AnimatedVisibility shows the
 * guidance content held in ComposableSingletonsEmergencyPreparednessCard. SafetyActionItem draws
 * one guideline as a row in the same palette, with a tinted icon circle beside a title and advice
 * text.
 */
package com.dorromex.wm.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.ui.theme.geometricAlertText
import com.dorromex.wm.ui.theme.geometricBorderSubtle
import com.dorromex.wm.ui.theme.geometricCoral
import com.dorromex.wm.ui.theme.geometricInnerSurface
import com.dorromex.wm.ui.theme.geometricSurface
import com.dorromex.wm.ui.theme.geometricTextPrimary
import com.dorromex.wm.ui.theme.geometricTextSecondary

/**
 * Collapsed by default: the header row toggles the safety guidance held in
 * ComposableSingletonsEmergencyPreparednessCard.safetyActionsContent.
 */
@Composable
fun EmergencyPreparednessCard(
    modifier: Modifier = Modifier
) {
    // Remembered per composition and not saved, so the card closes again when it leaves the screen.
    var isExpanded by remember { mutableStateOf(false) }

    // The caller's modifier comes first in the chain, so its own settings apply before
    // fillMaxWidth; the test tag lets UI tests find the card.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("emergency_preparedness_card"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = geometricSurface),
        border = BorderStroke(1.dp, geometricBorderSubtle)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The clickable covers the whole header row, so tapping the icon, the text or the
            // arrow all toggle the card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { isExpanded = !isExpanded },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon is decorative and has no content description; the heading beside it
                    // carries the meaning.
                    Icon(
                        imageVector = Icons.Default.HealthAndSafety,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = geometricCoral
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(
                            text = "EMERGENCY PREPAREDNESS",
                            color = geometricTextSecondary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.2.sp,
                            style = MaterialTheme.typography.labelSmall
                        )
                        // The subtitle names what the next tap will do: it offers to hide the
                        // actions while expanded and to show them while collapsed.
                        Text(
                            text = if (isExpanded) "Tap to hide safety actions" else "Tap for severe weather safety actions",
                            color = geometricAlertText,
                            fontSize = 11.sp,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The arrow points up while the card is open, and its description names the action
                // a screen reader user would trigger.
                Icon(
                    imageVector = if (isExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = if (isExpanded) "Collapse safety actions" else "Expand safety actions",
                    modifier = Modifier.size(18.dp),
                    tint = geometricTextSecondary
                )
            }

            // The guidance exists only while expanded, so collapsing removes it from the layout.
            AnimatedVisibility(
                visible = isExpanded,
                content = ComposableSingletonsEmergencyPreparednessCard.safetyActionsContent
            )
        }
    }
}

/**
 * One safety guideline: the hazard icon in a tinted circle beside its title and advice.
 */
@Composable
fun SafetyActionItem(
    icon: ImageVector,
    title: String,
    description: String
) {
    // Top alignment keeps the icon circle level with the title when a long description wraps onto
    // several lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(geometricInnerSurface, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A 32 dp circle of the accent colour at 15 percent alpha, with the 16 dp icon centred
        // inside it.
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(geometricCoral.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The icon is decorative, so only the title and advice next to it are read out.
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = geometricCoral)
        }
        Spacer(Modifier.width(10.dp))
        // Title and advice sit 3 dp apart, and the fixed 15 sp line height keeps wrapped advice
        // evenly spaced.
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(text = title, color = geometricTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(text = description, color = geometricTextSecondary, fontSize = 11.5.sp, lineHeight = 15.sp, style = MaterialTheme.typography.bodySmall)
        }
    }
}
