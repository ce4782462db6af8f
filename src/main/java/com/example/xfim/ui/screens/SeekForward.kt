package com.example.xfim.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.Player
import kotlinx.coroutines.delay

suspend fun seekForward(
    currentPlayer: MutableState<Player>,
    forwardSeekSeconds: MutableIntState
) {
    // The 800 ms delay lets repeated taps build up the seconds count before a single seek.
    delay(800)
    // Clamped to the duration; for example, 95 s plus 10 s on a 100 s item seeks to 100 s. An
    // unknown duration (C.TIME_UNSET) sets no clamp.
    val newPosition = (currentPlayer.value.currentPosition + (forwardSeekSeconds.intValue * 1000L))
        .coerceAtMost(currentPlayer.value.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE)
    currentPlayer.value.seekTo(newPosition)
    currentPlayer.value.play()
    forwardSeekSeconds.intValue = 0
}
