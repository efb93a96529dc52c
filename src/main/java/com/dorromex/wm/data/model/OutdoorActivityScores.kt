/*
 * Pairs an Int score with a reason string for each of four activities; no field has a default.
 */
package com.dorromex.wm.data.model

data class OutdoorActivityScores(
    val runningScore: Int,
    val runningReason: String,
    val cyclingScore: Int,
    val cyclingReason: String,
    val hikingScore: Int,
    val hikingReason: String,
    val stargazingScore: Int,
    val stargazingReason: String
)
