/*
 * Models the weather screen's three states; an error can still carry weather data alongside its
 * message.
 */
package com.dorromex.wm.ui

import com.dorromex.wm.data.model.WeatherDetailData

sealed interface WeatherUiState {
    object Loading : WeatherUiState
    data class Error(val message: String, val cachedData: WeatherDetailData? = null) : WeatherUiState
    data class Success(val data: WeatherDetailData) : WeatherUiState
}
