/*
 * Lists the four bottom-bar tabs in display order. Each tab carries a short title, a filled icon
 * for the selected state, an outlined icon otherwise, and a test tag for UI tests.
 */
package com.dorromex.wm.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocationCity
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The bottom bar tabs. MainScreen selects by position, so the entry order must match its `when`
 * branches: Home, Radar, Alerts & commute, Cities & settings.
 */
enum class ScreenTab(
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val testTag: String
) {
    HOME("HOME", Icons.Filled.Home, Icons.Outlined.Home, "tab_home"),
    RADAR("RADAR", Icons.Filled.Radar, Icons.Outlined.Radar, "tab_radar"),
    /**
     * The title and tag are shorter than the entry name: "ALERTS" and tab_alerts.
     */
    ALERTS_AND_COMMUTE("ALERTS", Icons.Filled.NotificationsActive, Icons.Outlined.NotificationsActive, "tab_alerts"),
    /**
     * The title shows "CITIES" only, although this tab also holds the settings.
     */
    CITIES_AND_SETTINGS("CITIES", Icons.Filled.LocationCity, Icons.Outlined.LocationCity, "tab_cities")
}
