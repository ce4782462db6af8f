/*
 * Clears the volume indicator flag after a one-second suspending delay.
 */
package com.example.xfim.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun hideVolumeIndicator(showVolumeIndicator: MutableState<Boolean>) {
    delay(1000)
    showVolumeIndicator.value = false
}
