package com.dorromex.wm

import android.content.Context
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
