/*
 * Holds two one-line bold labels at 11 sp as composable lambdas with a RowScope receiver, each
 * created once when the object is first used; text longer than the available width is cut with an
 * ellipsis instead of wrapping.
 */
package com.dorromex.wm.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsAlertsAndCommuteScreen {

    internal val testSevereAlertLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Test Severe Alert",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    internal val testCommuteBriefLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Test Commute Brief",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
