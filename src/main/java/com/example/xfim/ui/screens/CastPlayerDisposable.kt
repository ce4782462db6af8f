package com.example.xfim.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.cast.CastPlayer

/**
 * Disposable effect for cleaning up Cast resources.
 */
class CastPlayerDisposable(private val castPlayer: CastPlayer) : DisposableEffectResult {
    override fun dispose() {
        // Detaching the listener stops session changes from reaching players after the effect
        // leaves composition.
        castPlayer.setSessionAvailabilityListener(null)
    }
}
