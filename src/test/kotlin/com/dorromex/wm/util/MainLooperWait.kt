package com.dorromex.wm.util

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [condition] holds, giving the IO threads (network, Room, DataStore) time in
 * between. The first test in a JVM loads and instruments most classes, hence the generous limit.
 */
internal fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
