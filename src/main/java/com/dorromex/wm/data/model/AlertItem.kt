/*
 * Immutable alert record pairing a title and description with an AlertSeverity.
 */
package com.dorromex.wm.data.model

/**
 * timestamp is taken from System.currentTimeMillis() when the object is constructed; id defaults
 * to 0.
 */
data class AlertItem(
    val id: Long = 0,
    val title: String,
    val description: String,
    val severity: AlertSeverity,
    val timestamp: Long = System.currentTimeMillis(),
    val advice: String = ""
)
