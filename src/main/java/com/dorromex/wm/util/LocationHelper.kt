package com.dorromex.wm.util

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** A reverse-geocoded place: the city (or nearest named area), its country and its region. */
data class DetectedLocation(val name: String, val country: String, val admin1: String)

/**
 * Reads the device position from LocationManager and names it through the platform Geocoder.
 * Callers check the location permission first; without it the LocationManager calls throw
 * SecurityException.
 */
object LocationHelper {
    private val PROVIDERS = listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    private const val CURRENT_FIX_TIMEOUT_MS = 10_000L

    /** The current position, or a failure whose message tells the user what went wrong. */
    suspend fun detectCurrentLocation(context: Context): Result<Location> = runCatching {
        getCurrentLocation(context)
            ?: throw IllegalStateException("Could not obtain GPS position. Please ensure location services are enabled.")
    }.onFailure { if (it is CancellationException) throw it }

    /**
     * The newest last known fix of the enabled providers; with none, one current-location request
     * on the first enabled provider, given up after ten seconds. Null when every provider is off or
     * no fix arrives.
     */
    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(context: Context): Location? {
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        val providers = PROVIDERS.filter { manager.isProviderEnabled(it) }
        providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { return it }
        val provider = providers.firstOrNull() ?: return null
        return withTimeoutOrNull(CURRENT_FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                val signal = CancellationSignal()
                cont.invokeOnCancellation { signal.cancel() }
                LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(context)) { cont.resume(it) }
            }
        }
    }

    /** Names the place at these coordinates; throws IOException when the Geocoder finds no address. */
    suspend fun getDetectedLocation(context: Context, latitude: Double, longitude: Double): DetectedLocation = withContext(Dispatchers.IO) {
        @Suppress("DEPRECATION")
        val address = Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1)?.firstOrNull()
            ?: throw IOException("No address found for these coordinates")
        DetectedLocation(
            name = address.locality ?: address.subAdminArea ?: address.adminArea ?: "Current Location",
            country = address.countryName ?: "",
            admin1 = address.adminArea ?: ""
        )
    }
}
