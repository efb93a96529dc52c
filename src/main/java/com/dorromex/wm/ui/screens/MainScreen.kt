/*
 * Gates the app on the license state held by WeatherViewModel and, when nothing blocks it, hosts
 * the four tab screens under a bottom bar. Apart from the selected tab and the device id, every
 * value shown here comes from view-model flows collected as Compose state, so any change there
 * recomposes this screen. User actions go back to the view model only as method calls. The
 * selected tab is a saveable index shared by the bottom bar and the content router, and child
 * screens switch tabs by writing that index through callbacks. The three dialogs follow the main
 * content in one Box, so they draw on top of either a lock screen or the tab scaffold.
 */
package com.dorromex.wm.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.license.LicenseState
import com.dorromex.wm.ui.WeatherViewModel
import com.dorromex.wm.ui.components.InAppUpdateDialog
import com.dorromex.wm.ui.components.InitialHandshakeScreen
import com.dorromex.wm.ui.components.LicenseActivationDialog
import com.dorromex.wm.ui.components.TrialExpiredLockScreen
import com.dorromex.wm.ui.components.TrialStartupDialog
import com.dorromex.wm.ui.theme.geometricBackground
import com.dorromex.wm.ui.theme.geometricBlue
import com.dorromex.wm.ui.theme.geometricBlueDark
import com.dorromex.wm.ui.theme.geometricBorderSubtle
import com.dorromex.wm.ui.theme.geometricSurfaceElevated
import com.dorromex.wm.ui.theme.geometricTextSecondary

/**
 * Root screen that hosts the bottom tab bar and manages in-app navigation state.
 *
 * Composition structure:
 * ```
 * Box (fullscreen fill)
 * ├── InitialHandshakeScreen / TrialExpiredLockScreen ← when the license blocks the app
 * ├── Scaffold           ← otherwise
 * │   ├── NavigationBar  ← one item per ScreenTab
 * │   └── content        ← HomeScreen / RadarScreen / AlertsAndCommuteScreen / SavedCitiesAndSettingsScreen
 * ├── TrialStartupDialog ← auto-shows on Trial launch
 * ├── InAppUpdateDialog  ← auto-shows when update info is available
 * └── LicenseActivationDialog
 * ```
 *
 * Navigation is entirely state-driven via [rememberSaveable] — no external NavController required.
 * Back-stack is not modelled.
 *
 * To add a new tab:
 *  1. Add an entry to [ScreenTab].
 *  2. Add a `when` branch in the `content` lambda below.
 */
@Composable
fun MainScreen(
    viewModel: WeatherViewModel,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable persists the selected tab across configuration changes (rotation etc.)
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    // ── Observe license state + dialog visibility ─────────────────────────────────────────────
    val licenseState             by viewModel.licenseState.collectAsState()
    // Each dialog flag is owned by the view model, so a dialog closes only when the view model
    // clears its flag, not when the dialog itself is dismissed.
    val showTrialDialog          by viewModel.showTrialDialog.collectAsState()
    val showActivationDialog     by viewModel.showActivationDialog.collectAsState()
    val showUpdateDialog         by viewModel.showUpdateDialog.collectAsState()
    val inAppUpdateInfo          by viewModel.updateInfo.collectAsState()
    val isActivating             by viewModel.isActivating.collectAsState()
    val activationError          by viewModel.activationError.collectAsState()
    // Read only by the handshake screen, where it shows that a retry is in progress.
    val isConnectingHandshake    by viewModel.isConnectingHandshake.collectAsState()

    // Children draw in order, so the popups declared after the `when` overlay whatever the license
    // branch rendered, including the lock screens.
    Box(modifier = modifier.fillMaxSize()) {

        // The delegated property cannot be smart-cast, so it is bound to a local here, which lets
        // each branch read `message` or `reason` from the matching subtype.
        when (val state = licenseState) {
            is LicenseState.HandshakeRequired -> {
                // Retry and manual activation both call the view model, and only a change in its
                // license state replaces this screen with the scaffold.
                InitialHandshakeScreen(
                    message = state.message,
                    deviceId = viewModel.getDeviceId(),
                    isConnecting = isConnectingHandshake,
                    onRetry = { viewModel.retryHandshake() },
                    onManualActivate = { viewModel.openActivationDialog() },
                )
            }
            is LicenseState.TrialExpired -> {
                // TrialExpired and Locked share one lock screen, whose activation button opens the
                // same dialog drawn over it below.
                TrialExpiredLockScreen(
                    message = state.message,
                    deviceId = viewModel.getDeviceId(),
                    onManualActivate = { viewModel.openActivationDialog() },
                )
            }
            is LicenseState.Locked -> {
                // Locked carries its text in `reason` rather than `message`, so that field is
                // passed as the screen's message.
                TrialExpiredLockScreen(
                    message = state.reason,
                    deviceId = viewModel.getDeviceId(),
                    onManualActivate = { viewModel.openActivationDialog() },
                )
            }
            else -> {
                // ── Main Scaffold ───────────────────────────────────────────────────────────────
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    bottomBar = {
                        NavigationBar(
                            modifier = Modifier
                                .border(1.dp, geometricBorderSubtle)
                                .testTag("bottom_navigation_bar"),
                            containerColor = geometricSurfaceElevated,
                            tonalElevation = 0.dp,
                        ) {
                            // The position in `ScreenTab.entries` is the value stored in
                            // `selectedTab`, so the entry order must match the numeric branches of
                            // the content router, for example entry 3 pairs with `3 ->`.
                            ScreenTab.entries.forEachIndexed { index, tab ->
                                val isSelected = selectedTab == index
                                // Clicking writes the index, which both recolors this bar and
                                // swaps the content below in the same recomposition; the selected
                                // icon variant and full-opacity blue mark the active item, while
                                // others use the secondary color at 60% alpha.
                                NavigationBarItem(
                                    selected = isSelected,
                                    onClick = { selectedTab = index },
                                    icon = {
                                        Icon(
                                            imageVector = if (isSelected) tab.selectedIcon
                                                          else         tab.unselectedIcon,
                                            contentDescription = tab.title,
                                            modifier = Modifier.size(20.dp)
                                        )
                                    },
                                    modifier = Modifier.testTag(tab.testTag),
                                    label = {
                                        Text(
                                            text = tab.title,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold,
                                            letterSpacing = 1.2.sp,
                                            maxLines = 1
                                        )
                                    },
                                    colors = NavigationBarItemDefaults.colors(
                                        selectedIconColor   = geometricBlue,
                                        selectedTextColor   = geometricBlue,
                                        indicatorColor      = geometricBlueDark,
                                        unselectedIconColor = geometricTextSecondary.copy(alpha = 0.6f),
                                        unselectedTextColor = geometricTextSecondary.copy(alpha = 0.6f)
                                    )
                                )
                            }
                        }
                    },
                    containerColor = geometricBackground,
                ) { innerPadding ->
                    // ── Tab content router ─────────────────────────────────────────────────
                    when (selectedTab) {
                        // Home's settings shortcut sets the index to 3, the
                        // SavedCitiesAndSettingsScreen branch; `innerPadding` keeps each tab's
                        // content clear of the bottom bar.
                        0 -> HomeScreen(
                            viewModel = viewModel,
                            onNavigateToSettings = { selectedTab = 3 },
                            modifier = Modifier.padding(innerPadding),
                        )
                        // Radar, alerts and settings take the view model under the parameter name
                        // `model`, unlike Home's `viewModel`.
                        1 -> RadarScreen(
                            model = viewModel,
                            modifier = Modifier.padding(innerPadding),
                        )
                        2 -> AlertsAndCommuteScreen(
                            model = viewModel,
                            modifier = Modifier.padding(innerPadding),
                        )
                        // Choosing a saved city sends the user back to the Home tab, index 0, so
                        // the selection is seen at once.
                        3 -> SavedCitiesAndSettingsScreen(
                            model    = viewModel,
                            onSelect = { selectedTab = 0 },
                            modifier = Modifier.padding(innerPadding),
                        )
                    }
                }
            }
        }

        // ── Trial startup popup ───────────────────────────────────────────────────────────────
        if (showTrialDialog && licenseState is LicenseState.Trial) {
            // The explicit cast is needed because the delegated property is not smart-cast by the
            // `is` check; that check guards it. Activating first dismisses this dialog, then opens
            // the activation dialog, so the two are not stacked.
            TrialStartupDialog(
                daysLeft    = (licenseState as LicenseState.Trial).daysLeft,
                onActivate  = { viewModel.dismissTrialDialog(); viewModel.openActivationDialog() },
                onDismiss   = { viewModel.dismissTrialDialog() },
            )
        }

        // ── Auto-update popup ─────────────────────────────────────────────────────────────────
        val info = inAppUpdateInfo
        // Copying `inAppUpdateInfo` into the local `info` lets the null check smart-cast it for
        // the call below.
        if (showUpdateDialog && info != null) {
            // Dismissing goes through the view model, which clears `showUpdateDialog` and so
            // removes this dialog on the next recomposition.
            InAppUpdateDialog(
                updateInfo = info,
                onDismiss  = { viewModel.dismissUpdateDialog() },
            )
        }

        // ── License activation popup ──────────────────────────────────────────────────────────
        if (showActivationDialog) {
            // Opens from the trial popup or either lock screen; the entered key goes to
            // `activateLicense`, and progress and errors come back through `isActivating` and
            // `activationError`.
            LicenseActivationDialog(
                isActivating    = isActivating,
                error           = activationError,
                onActivate      = { key -> viewModel.activateLicense(key) },
                onDismiss       = { viewModel.dismissActivationDialog() },
            )
        }
    }
}
