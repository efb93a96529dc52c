/*
 * Launcher entry point: on creation it asks for the notification permission where the platform
 * requires it at run time, then sets the Compose content to the themed main screen, which receives
 * the activity's view model.
 */
package com.dorromex.wm

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.dorromex.wm.ui.WeatherViewModel
import com.dorromex.wm.ui.screens.MainScreen
import com.dorromex.wm.ui.theme.MyApplicationTheme

/** The launcher activity: hosts [MainScreen] with the app-wide [WeatherViewModel]. */
class MainActivity : ComponentActivity() {

    /**
     * The viewModels() delegate creates the view model on first access and returns the same
     * instance after a configuration change such as rotation.
     */
    private val viewModel: WeatherViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Severe-alert and commute notifications need this permission from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is asynchronous, so the content below is set at once without waiting for
            // the user's answer.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
        setContent {
            MyApplicationTheme {
                MainScreen(viewModel = viewModel)
            }
        }
    }
}
