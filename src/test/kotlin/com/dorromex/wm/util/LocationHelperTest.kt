/*
 * Runs WeatherViewModel's My Location action with Robolectric supplying the device fix and a
 * shadow Geocoder supplying the address. Each test starts a view model, waits for its first
 * successful load, then calls detectAndApplyCurrentLocation and waits for its callback and for the
 * load after it. Three cases are covered: a last known fix, a fix delivered while the lookup
 * waits, and location turned off. The geocoder result lives in a shared companion field that setUp
 * resets.
 */
package com.dorromex.wm.util

import android.Manifest
import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.dorromex.wm.TestEnv
import com.dorromex.wm.idleUntil
import com.dorromex.wm.data.local.SavedLocation
import com.dorromex.wm.ui.WeatherUiState
import com.dorromex.wm.ui.WeatherViewModel
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The My Location action: Robolectric's location manager gives the fix, the geocoder names it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocationHelperTest.EveryGeocoder::class])
class LocationHelperTest {
    /** Robolectric's own Geocoder shadow answers per instance; LocationHelper makes one per lookup. */
    @Implements(Geocoder::class)
    class EveryGeocoder {
        /**
         * Replaces getFromLocation on every Geocoder: the coordinates and maxResults are ignored,
         * and the shared list is returned.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses

        companion object {
            /**
             * Shared by all Geocoder instances; an empty list means the lookup finds no address.
             */
            var addresses: List<Address> = emptyList()
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Robolectric's shadow of the system location manager, used to plant or deliver fixes.
     */
    private val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * The location loaded before My Location ran, so a failed run can be checked for leaving it
     * unchanged.
     */
    private var before: SavedLocation? = null

    @Before
    fun setUp() {
        TestEnv.pointAppAtStubs(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Cleared so that an address set by one test does not answer in the next.
        EveryGeocoder.addresses = emptyList()
    }

    private val munich = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 48.1351
        longitude = 11.582
        // Stamped with the current clock time.
        time = System.currentTimeMillis()
    }

    /**
     * Starts the app's view model, waits for its first load, then runs My Location to its result and
     * the load that follows. Each load ends with its settings write done: a write left pending on the
     * main looper at the end of a test would block the app's one DataStore for the tests after it.
     */
    private fun detect(whileLocating: () -> Unit = {}): Pair<WeatherViewModel, Pair<Boolean, String>> {
        val viewModel = WeatherViewModel(app)
        idleUntil { viewModel.uiState.value !is WeatherUiState.Loading }
        assertTrue(viewModel.uiState.value.toString(), viewModel.uiState.value is WeatherUiState.Success)
        before = viewModel.currentLocation.value
        var result: Pair<Boolean, String>? = null
        // The callback reports success and a message; it is stored so that the wait below can see
        // it arrive.
        viewModel.detectAndApplyCurrentLocation(app) { ok, message -> result = ok to message }
        // Runs after the request starts, so a fix simulated here reaches a listener that is
        // already waiting.
        whileLocating()
        idleUntil { result != null && viewModel.uiState.value !is WeatherUiState.Loading }
        // result is non-null here because the wait above only ends once it is set.
        return viewModel to result!!
    }

    @Test
    fun myLocationLoadsTheGeocodedPlace() {
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, munich)
        EveryGeocoder.addresses = listOf(Address(Locale.US).apply {
            locality = "Munich"
            adminArea = "Bavaria"
            countryName = "Germany"
        })
        val (viewModel, result) = detect()
        assertTrue(result.second, result.first)
        val place = viewModel.currentLocation.value
        // The id is the coordinates to four decimals, so longitude 11.582 becomes 11.5820 in
        // 48.1351_11.5820.
        assertEquals(listOf("Munich", "Germany", "Bavaria", "48.1351_11.5820"), listOf(place.name, place.country, place.admin1, place.id))
        assertTrue(place.isCurrentLocation)
        assertEquals("Munich", (viewModel.uiState.value as WeatherUiState.Success).data.locationName)
    }

    @Test
    fun myLocationWaitsForAFreshFixWhenNoneIsKnown() {
        // No last known fix is set; the only fix comes from the simulation during the wait.
        val (viewModel, result) = detect { locationManager.simulateLocation(munich) }
        assertTrue(result.second, result.first)
        assertEquals("48.1351_11.5820", viewModel.currentLocation.value.id)
    }

    @Test
    fun myLocationWithoutAFixReportsTheFailure() {
        // With location off, no fix arrives and the action must fail.
        locationManager.setLocationEnabled(false)
        val (viewModel, result) = detect()
        assertFalse(result.first)
        assertTrue(result.second, result.second.contains("GPS position"))
        assertEquals(before, viewModel.currentLocation.value)
        // The locating flag is cleared on failure too.
        assertFalse(viewModel.isLocating.value)
    }
}
