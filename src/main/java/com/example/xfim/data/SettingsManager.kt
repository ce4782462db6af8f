/*
 * Keeps the user's settings (theme, player orientation, movie and TV display modes, subtitle
 * styling) in a Preferences DataStore file named "settings". Each setting has a Flow that maps
 * every preferences snapshot to that one value, using a default when the key is absent, and a
 * suspend setter that writes only its own key through edit. Enum settings are saved by constant
 * name and parsed back with valueOf. Readers and writers share only the DataStore, so a setter's
 * write reaches every collector of the matching flow.
 */
package com.example.xfim.data

import android.content.Context
import android.graphics.Color
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore for the file per process, so every SettingsManager built from
 * any Context reads and writes the same store.
 */
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsManager(context: Context) {
    
    private val dataStore: DataStore<Preferences> = context.settingsDataStore

    // Renaming a key string leaves earlier stored values unread, so the flows would report their
    // defaults.
    companion object {
        val DARK_THEME = booleanPreferencesKey("dark_theme")
        val PLAYER_ORIENTATION = stringPreferencesKey("player_orientation")
        val MOVIE_DISPLAY_MODE = stringPreferencesKey("movie_display_mode")
        val TV_DISPLAY_MODE = stringPreferencesKey("tv_display_mode")
        val SUBTITLE_TEXT_SIZE = floatPreferencesKey("subtitle_text_size")
        val SUBTITLE_BACKGROUND_OPACITY = floatPreferencesKey("subtitle_background_opacity")
        val SUBTITLE_TEXT_COLOR = intPreferencesKey("subtitle_text_color")
        val SUBTITLE_BACKGROUND_COLOR = intPreferencesKey("subtitle_background_color")
        val SUBTITLE_FONT_FAMILY = stringPreferencesKey("subtitle_font_family")
    }

    val isDarkTheme: Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[DARK_THEME] ?: false // Default to light theme
    }

    // An unset key yields "LANDSCAPE", which valueOf resolves to LANDSCAPE.
    val playerOrientation: Flow<PlayerOrientation> = dataStore.data.map { preferences ->
        val orientationName = preferences[PLAYER_ORIENTATION] ?: PlayerOrientation.LANDSCAPE.name
        // A stored name that matches no PlayerOrientation constant makes valueOf throw, and the
        // flow emits LANDSCAPE instead of failing.
        try {
            PlayerOrientation.valueOf(orientationName)
        } catch (e: Exception) {
            PlayerOrientation.LANDSCAPE // Default fallback
        }
    }

    // Movies and TV use separate keys, so each list keeps its own mode; both default to GRID by
    // the same parse and fallback.
    val movieDisplayMode: Flow<DisplayMode> = dataStore.data.map { preferences ->
        val modeName = preferences[MOVIE_DISPLAY_MODE] ?: DisplayMode.GRID.name
        try {
            DisplayMode.valueOf(modeName)
        } catch (e: Exception) {
            DisplayMode.GRID // Default fallback
        }
    }

    val tvDisplayMode: Flow<DisplayMode> = dataStore.data.map { preferences ->
        val modeName = preferences[TV_DISPLAY_MODE] ?: DisplayMode.GRID.name
        try {
            DisplayMode.valueOf(modeName)
        } catch (e: Exception) {
            DisplayMode.GRID // Default fallback
        }
    }

    val subtitleTextSize: Flow<Float> = dataStore.data.map { preferences ->
        preferences[SUBTITLE_TEXT_SIZE] ?: 18f
    }

    // Setters do no clamping, so this flow emits whatever float was stored, and 0.5f only when the
    // key is unset.
    val subtitleBackgroundOpacity: Flow<Float> = dataStore.data.map { preferences ->
        preferences[SUBTITLE_BACKGROUND_OPACITY] ?: 0.5f
    }

    // Colors are packed ARGB ints; the defaults are Color.WHITE text on Color.BLACK background.
    val subtitleTextColor: Flow<Int> = dataStore.data.map { preferences ->
        preferences[SUBTITLE_TEXT_COLOR] ?: Color.WHITE
    }

    val subtitleBackgroundColor: Flow<Int> = dataStore.data.map { preferences ->
        preferences[SUBTITLE_BACKGROUND_COLOR] ?: Color.BLACK
    }

    val subtitleFontFamily: Flow<String> = dataStore.data.map { preferences ->
        preferences[SUBTITLE_FONT_FAMILY] ?: "Default"
    }

    // edit performs an atomic read-modify-write and returns the snapshot after the change; keys
    // other than the one assigned keep their values.
    suspend fun setDarkTheme(enabled: Boolean): Preferences =
        dataStore.edit { preferences ->
            preferences[DARK_THEME] = enabled
        }

    // Saving the constant's name keeps it readable by the valueOf parsing in playerOrientation.
    suspend fun setPlayerOrientation(orientation: PlayerOrientation): Preferences =
        dataStore.edit { preferences ->
            preferences[PLAYER_ORIENTATION] = orientation.name
        }

    suspend fun setMovieDisplayMode(mode: DisplayMode): Preferences =
        dataStore.edit { preferences ->
            preferences[MOVIE_DISPLAY_MODE] = mode.name
        }

    suspend fun setTvDisplayMode(mode: DisplayMode): Preferences =
        dataStore.edit { preferences ->
            preferences[TV_DISPLAY_MODE] = mode.name
        }

    suspend fun setSubtitleTextSize(size: Float): Preferences =
        dataStore.edit { preferences ->
            preferences[SUBTITLE_TEXT_SIZE] = size
        }

    suspend fun setSubtitleBackgroundOpacity(opacity: Float): Preferences =
        dataStore.edit { preferences ->
            preferences[SUBTITLE_BACKGROUND_OPACITY] = opacity
        }

    suspend fun setSubtitleTextColor(color: Int): Preferences =
        dataStore.edit { preferences ->
            preferences[SUBTITLE_TEXT_COLOR] = color
        }

    suspend fun setSubtitleBackgroundColor(color: Int): Preferences =
        dataStore.edit { preferences ->
            preferences[SUBTITLE_BACKGROUND_COLOR] = color
        }

    // Any string is accepted, and "Default" is returned only when nothing has been saved.
    suspend fun setSubtitleFontFamily(font: String): Preferences =
        dataStore.edit { preferences ->
            preferences[SUBTITLE_FONT_FAMILY] = font
        }
}
