/*
 * Lists the selectable map basemaps, each pairing a lookup key string with the name shown to the
 * user.
 */
package com.dorromex.wm.ui.screens

enum class LeafletBasemap(val key: String, val displayName: String) {
    GOOGLE_MAPS("google_streets", "Google Maps HD"),
    GOOGLE_HYBRID("google_hybrid", "Google Hybrid"),
    GOOGLE_SATELLITE("google_satellite", "Google Satellite"),
    GOOGLE_TERRAIN("google_terrain", "Google Terrain"),
    DARK("dark", "Tactical Dark HD"),
    STREETS("streets", "OpenStreetMap")
}
