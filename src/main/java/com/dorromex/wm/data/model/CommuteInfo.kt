/*
 * Immutable commute summary: morning and evening status with advice, plus a road risk level, all
 * required strings.
 */
package com.dorromex.wm.data.model

data class CommuteInfo(
    val morningStatus: String,
    val morningAdvice: String,
    val eveningStatus: String,
    val eveningAdvice: String,
    val roadRiskLevel: String
)
