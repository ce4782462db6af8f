/*
 * Persists per-movie playback progress in a Preferences DataStore and builds in-progress and
 * finished lists from it. Each movie can have three long entries keyed by its id (position,
 * duration and last-watched time), while finished ids share one string set. saveProgress decides
 * on each write whether a movie joins the finished set, which drops its position and duration, or
 * leaves it again. The list readers take one snapshot and rebuild results by scanning key names,
 * so the key prefixes must match the key helpers.
 */
package com.example.xfim.data

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Single DataStore instance per Context
val Context.dataStore by preferencesDataStore(
    name = "user_playback_prefs",
    corruptionHandler = ReplaceFileCorruptionHandler(
        produceNewData = { emptyPreferences() }
    )
)

class PlaybackPositionManager(context: Context) {
    private val dataStore = context.dataStore

    // The movie id is part of the key name, and getWatchProgressList parses it back from the
    // "movie_pos_" prefix, so renaming a prefix means changing both places.
    private fun getMoviePositionKey(movieId: Int) = longPreferencesKey("movie_pos_$movieId")
    private fun getMovieDurationKey(movieId: Int) = longPreferencesKey("movie_dur_$movieId")
    private fun getLastWatchedKey(movieId: Int) = longPreferencesKey("movie_ts_$movieId")
    private val finishedMoviesKey = stringSetPreferencesKey("finished_movie_ids")

    // Emits the stored set after every DataStore change, or an empty set when none is stored.
    val finishedMovieIds: Flow<Set<String>> = dataStore.data
        .map { preferences -> preferences[finishedMoviesKey] ?: emptySet() }

    suspend fun saveProgress(movieId: Int, position: Long, duration: Long) {
        dataStore.edit { preferences ->
            // An unknown (non-positive) duration never counts as finished
            val progressFraction = if (duration > 0) position.toFloat() / duration.toFloat() else 0f

            // For example, 95000 of 100000 gives 0.95 and counts as finished, but 90000 gives
            // exactly 0.9, which is not greater, so that movie stays in progress.
            if (progressFraction > 0.9f) {
                // If watching near the end, we consider the movie "finished"
                val currentFinished = preferences[finishedMoviesKey] ?: emptySet()
                preferences[finishedMoviesKey] = currentFinished + movieId.toString()

                // Cleanup: remove position keys so it no longer shows as in-progress
                preferences.remove(getMoviePositionKey(movieId))
                preferences.remove(getMovieDurationKey(movieId))
            } else {
                // Save progress and duration; a finished movie watched again is in progress again.
                preferences[finishedMoviesKey] = (preferences[finishedMoviesKey] ?: emptySet()) - movieId.toString()
                // The position is saved even when the duration is unknown, but
                // getWatchProgressList skips the movie unless an earlier save left a duration.
                preferences[getMoviePositionKey(movieId)] = position
                if (duration > 0) {
                    preferences[getMovieDurationKey(movieId)] = duration
                }
            }

            // Save last watched timestamp
            preferences[getLastWatchedKey(movieId)] = System.currentTimeMillis()
        }
    }

    // Reads a single snapshot and returns null when no position is stored, which includes a movie
    // marked finished.
    suspend fun getPosition(movieId: Int): Long? {
        return dataStore.data
            .map { preferences -> preferences[getMoviePositionKey(movieId)] }
            .first()
    }

    suspend fun deletePosition(movieId: Int) {
        dataStore.edit { preferences ->
            preferences.remove(getMoviePositionKey(movieId))
            preferences.remove(getMovieDurationKey(movieId))
            preferences.remove(getLastWatchedKey(movieId))

            val currentFinished = preferences[finishedMoviesKey] ?: emptySet()
            preferences[finishedMoviesKey] = currentFinished - movieId.toString()
        }
    }

    // Keeps only movies that have a position, a duration and a timestamp and are not in the
    // finished set, sorted newest first.
    suspend fun getWatchProgressList(): List<WatchProgress> {
        val preferences = dataStore.data.first()
        val finishedIds = preferences[finishedMoviesKey] ?: emptySet()

        val results = mutableListOf<WatchProgress>()
        preferences.asMap().keys.forEach { key ->
            if (key.name.startsWith("movie_pos_")) {
                // Keys whose suffix is not an integer give null here and are skipped.
                val movieId = key.name.substringAfter("movie_pos_").toIntOrNull()
                if (movieId != null && !finishedIds.contains(movieId.toString())) {
                    val position = preferences[getMoviePositionKey(movieId)]
                    val duration = preferences[getMovieDurationKey(movieId)]
                    val lastWatched = preferences[getLastWatchedKey(movieId)]

                    if (position != null && duration != null && lastWatched != null) {
                        results.add(WatchProgress(movieId, position, duration, lastWatched))
                    }
                }
            }
        }
        return results.sortedByDescending { it.lastWatched }
    }

    suspend fun getFinishedMoviesList(): List<Int> {
        val preferences = dataStore.data.first()
        val finishedIds = preferences[finishedMoviesKey] ?: emptySet()
        // Non-numeric entries are dropped, and the result is the set's iteration order reversed.
        return finishedIds.mapNotNull { it.toIntOrNull() }.reversed()
    }
}
