/*
 * Exposes stored theme, player, list and subtitle preferences to the UI as StateFlows and writes
 * changes back through one SettingsManager. Each property turns a settingsManager flow into a
 * StateFlow with stateIn, so screens can read a current value at once. Each setter launches a
 * coroutine that calls the matching settingsManager setter. A change shows up in a StateFlow only
 * when the underlying flow emits it.
 */
package com.example.xfim.ui.screens

import android.app.Application
import android.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.xfim.data.DisplayMode
import com.example.xfim.data.PlayerOrientation
import com.example.xfim.data.SettingsManager
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    application: Application
) : AndroidViewModel(application) {
    /**
     * One instance per ViewModel, built from the Application; every property and setter below
     * reads or writes through it.
     */
    private val settingsManager = SettingsManager(application)

    /**
     * WhileSubscribed(5000) keeps collecting for five seconds after the last collector leaves, so
     * a quick screen rotation does not restart the read; true is shown until the stored value
     * arrives.
     */
    val isDarkTheme = settingsManager.isDarkTheme
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    val playerOrientation = settingsManager.playerOrientation
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PlayerOrientation.LANDSCAPE)

    val movieDisplayMode = settingsManager.movieDisplayMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DisplayMode.GRID)

    val tvDisplayMode = settingsManager.tvDisplayMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DisplayMode.GRID)

    /**
     * 18f is only the value held before the first emission.
     */
    val subtitleTextSize = settingsManager.subtitleTextSize
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 18f)

    val subtitleBackgroundOpacity = settingsManager.subtitleBackgroundOpacity
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0.5f)

    /**
     * Opaque white is used until the stored color is read.
     */
    val subtitleTextColor = settingsManager.subtitleTextColor
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), Color.WHITE)

    /**
     * Opaque black; the opacity is held separately in subtitleBackgroundOpacity.
     */
    val subtitleBackgroundColor = settingsManager.subtitleBackgroundColor
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), Color.BLACK)

    /**
     * "Default" is only the value shown until the stored family is read.
     */
    val subtitleFontFamily = settingsManager.subtitleFontFamily
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "Default")

    /**
     * Returns the launched Job, which is cancelled if the ViewModel is cleared before the write
     * completes.
     */
    fun setDarkTheme(enabled: Boolean) = viewModelScope.launch {
        settingsManager.setDarkTheme(enabled)
    }

    fun setPlayerOrientation(orientation: PlayerOrientation) = viewModelScope.launch {
        settingsManager.setPlayerOrientation(orientation)
    }

    fun setMovieDisplayMode(mode: DisplayMode) = viewModelScope.launch {
        settingsManager.setMovieDisplayMode(mode)
    }

    fun setTvDisplayMode(mode: DisplayMode) = viewModelScope.launch {
        settingsManager.setTvDisplayMode(mode)
    }

    /**
     * No range check is done here; the size goes to SettingsManager as given.
     */
    fun setSubtitleTextSize(size: Float) = viewModelScope.launch {
        settingsManager.setSubtitleTextSize(size)
    }

    /**
     * The opacity is passed through unchecked.
     */
    fun setSubtitleBackgroundOpacity(opacity: Float) = viewModelScope.launch {
        settingsManager.setSubtitleBackgroundOpacity(opacity)
    }

    fun setSubtitleTextColor(color: Int) = viewModelScope.launch {
        settingsManager.setSubtitleTextColor(color)
    }

    fun setSubtitleBackgroundColor(color: Int) = viewModelScope.launch {
        settingsManager.setSubtitleBackgroundColor(color)
    }

    fun setSubtitleFontFamily(font: String) = viewModelScope.launch {
        settingsManager.setSubtitleFontFamily(font)
    }
}
