/*
 * Resolves the GPS fix into a current-location entry, saves it both as a stored location and as
 * the last active one, then force-reloads its weather and reports through the optional callback.
 * The locating flag is cleared on every exit.
 */
package com.dorromex.wm.ui

import android.content.Context
import com.dorromex.wm.data.local.SavedLocation
import com.dorromex.wm.util.LocationHelper
import java.util.Locale
import kotlinx.coroutines.CancellationException

/** Reads the GPS position, stores it as the active location and loads its weather. */
internal suspend fun WeatherViewModel.detectAndApplyCurrentLocationBody(context: Context, onResult: ((Boolean, String?) -> Unit)?) {
    try {
        val coords = LocationHelper.getCurrentLocation(context)

        if (coords == null) {
            _isLocating.value = false
            onResult?.invoke(false, "Could not obtain GPS position. Please ensure location services are enabled.")
            return
        }

        val bestLocation = LocationHelper.getDetectedLocation(context, coords.latitude, coords.longitude)

        // The US locale keeps a dot as the separator; 52.52001, 13.40497 gives the id
        // 52.5200_13.4050, so nearby fixes share one id.
        val id = "${String.format(Locale.US, "%.4f", coords.latitude)}_${String.format(Locale.US, "%.4f", coords.longitude)}"
        val savedLoc = SavedLocation(
            id = id,
            name = bestLocation.name,
            country = bestLocation.country.ifEmpty { "GPS Position" },
            admin1 = bestLocation.admin1,
            latitude = coords.latitude,
            longitude = coords.longitude,
            isCurrentLocation = true
        )

        repository.saveLocation(savedLoc)
        preferences.saveLastActiveLocation(savedLoc)
        loadWeatherForLocation(savedLoc, forceRefresh = true)
        _isLocating.value = false
        onResult?.invoke(true, bestLocation.name)

    } catch (e: Exception) {
        _isLocating.value = false
        // Rethrown so that coroutine cancellation propagates rather than being reported as a
        // location error.
        if (e is CancellationException) throw e
        onResult?.invoke(false, "Error reading location: ${e.localizedMessage ?: "Unknown error"}")
    }
}
