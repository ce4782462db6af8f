package com.example.xfim.data

/** A movie's saved playback: position and duration in milliseconds, lastWatched as epoch millis. */
data class WatchProgress(val movieId: Int, val position: Long, val duration: Long, val lastWatched: Long)
