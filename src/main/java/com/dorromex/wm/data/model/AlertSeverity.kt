/*
 * Alert severity levels, declared in the order CRITICAL, WARNING, ADVISORY, INFO, which ordinal
 * and compareTo follow.
 */
package com.dorromex.wm.data.model

enum class AlertSeverity { CRITICAL, WARNING, ADVISORY, INFO }
