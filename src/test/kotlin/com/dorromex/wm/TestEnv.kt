package com.dorromex.wm

import android.content.Context
import android.os.Looper
import com.dorromex.wm.ui.WeatherUiState
import com.dorromex.wm.ui.WeatherViewModel
import org.robolectric.Shadows.shadowOf
import stubs.LicenseServerStub
import stubs.WeatherServiceStub

/**
 * Starts the stand-ins from stubs/ once per Robolectric sandbox and points the app's settings at them:
 * ApiClient's three base URLs (system properties, read when ApiClient initialises) and LicenseManager's
 * server_url_override preference.
 */
object TestEnv {
    val weather: WeatherServiceStub by lazy { WeatherServiceStub().start() }
    val license: LicenseServerStub by lazy { LicenseServerStub().start() }

    fun pointAppAtStubs(context: Context) {
        for (key in listOf("wm.forecast.url", "wm.airquality.url", "wm.geocoding.url")) {
            System.setProperty(key, weather.baseUrl)
        }
        context.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE)
            .edit().putString("server_url_override", license.url).commit()
    }
}

/**
 * Runs the main looper until [condition] holds, giving the IO threads (network, Room, DataStore) time in
 * between. The first test in a JVM loads and instruments most classes, hence the generous limit.
 */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Waits for the view model's weather load to end. The settings store is one object for every test in the
 * JVM and runs a write's transform on the caller's (main) looper: a write left pending when a test ends,
 * such as the last-location save at the start of each load, would block every later write.
 */
fun settle(viewModel: WeatherViewModel) = idleUntil { viewModel.uiState.value !is WeatherUiState.Loading }
