/*
 * Shows every stored setting and writes changes back through the view model. Each setting is read
 * as a flow with collectAsState, so a control shows the value its flow holds; a setter's change
 * appears once that flow emits it. The label maps pair each stored value with the text shown.
 * Choice turns a map into a titled ChipRow, and the map's order sets the order of the chips.
 */
package com.example.xfim.ui.screens

import android.graphics.Color
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.xfim.data.DisplayMode
import com.example.xfim.data.PlayerOrientation
import kotlin.math.roundToInt

/**
 * Keys are the PlayerOrientation values that get stored, values are the labels shown; mapOf keeps
 * insertion order, so the chips read Automat, Orizontal, Vertical.
 */
private val orientationLabels = mapOf(
    PlayerOrientation.AUTO to "Automat",
    PlayerOrientation.LANDSCAPE to "Orizontal",
    PlayerOrientation.PORTRAIT to "Vertical"
)
/**
 * Shared by the movie and TV display-mode choices, so both offer the same two chips.
 */
private val displayModeLabels = mapOf(DisplayMode.LIST to "Listă", DisplayMode.GRID to "Grilă")
/**
 * Keyed by android.graphics.Color Int values, so the selected colour is matched as a plain ARGB
 * Int against these keys.
 */
private val textColors = mapOf(
    Color.WHITE to "Alb",
    Color.YELLOW to "Galben",
    Color.GREEN to "Verde",
    Color.CYAN to "Cyan"
)
/**
 * Only the colour is chosen here; how transparent it is comes from the opacity slider.
 */
private val backgroundColors = mapOf(
    Color.BLACK to "Negru",
    Color.DKGRAY to "Gri",
    Color.BLUE to "Albastru"
)
/** The names that PlayerScreen maps to a typeface. */
private val fontLabels = mapOf("Default" to "Implicit", "SansSerif" to "Sans Serif", "Serif" to "Serif", "Monospace" to "Monospace")

/** Settings: every setting with its current value, changed through its setter. */
@Composable
fun SettingsDestination(navController: NavController, settingsViewModel: SettingsViewModel = viewModel()) {
    // Each by-delegate re-reads its flow on recomposition, so the controls below hold no state of
    // their own.
    val isDarkTheme by settingsViewModel.isDarkTheme.collectAsState()
    val playerOrientation by settingsViewModel.playerOrientation.collectAsState()
    val movieDisplayMode by settingsViewModel.movieDisplayMode.collectAsState()
    val tvDisplayMode by settingsViewModel.tvDisplayMode.collectAsState()
    val subtitleTextSize by settingsViewModel.subtitleTextSize.collectAsState()
    val subtitleBackgroundOpacity by settingsViewModel.subtitleBackgroundOpacity.collectAsState()
    val subtitleTextColor by settingsViewModel.subtitleTextColor.collectAsState()
    val subtitleBackgroundColor by settingsViewModel.subtitleBackgroundColor.collectAsState()
    val subtitleFontFamily by settingsViewModel.subtitleFontFamily.collectAsState()

    // The column scrolls vertically because the settings can be taller than the screen; padding
    // comes after the scroll, so it scrolls with the content.
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text("Temă întunecată", modifier = Modifier.weight(1f))
            Switch(checked = isDarkTheme, onCheckedChange = { settingsViewModel.setDarkTheme(it) })
        }
        Choice("Orientare player", orientationLabels, playerOrientation) { settingsViewModel.setPlayerOrientation(it) }
        Choice("Afișare filme", displayModeLabels, movieDisplayMode) { settingsViewModel.setMovieDisplayMode(it) }
        Choice("Afișare TV", displayModeLabels, tvDisplayMode) { settingsViewModel.setTvDisplayMode(it) }

        // The label rounds the size for display; a stored 17.6 shows as 18.
        Text("Mărime subtitrare: ${subtitleTextSize.roundToInt()}", style = MaterialTheme.typography.titleSmall)
        // No steps are given, so the slider can emit any float from 12 to 36, and fractional sizes
        // reach the setter.
        Slider(value = subtitleTextSize, onValueChange = { settingsViewModel.setSubtitleTextSize(it) }, valueRange = 12f..36f)
        // Opacity uses the slider's default range of 0 to 1; a stored 0.25 shows as 25%.
        Text("Opacitate fundal subtitrare: ${(subtitleBackgroundOpacity * 100).roundToInt()}%", style = MaterialTheme.typography.titleSmall)
        Slider(value = subtitleBackgroundOpacity, onValueChange = { settingsViewModel.setSubtitleBackgroundOpacity(it) })

        Choice("Culoare text subtitrare", textColors, subtitleTextColor) { settingsViewModel.setSubtitleTextColor(it) }
        Choice("Culoare fundal subtitrare", backgroundColors, subtitleBackgroundColor) { settingsViewModel.setSubtitleBackgroundColor(it) }
        Choice("Font subtitrare", fontLabels, subtitleFontFamily) { settingsViewModel.setSubtitleFontFamily(it) }
    }
}

/**
 * Each item handed to ChipRow comes from labels.keys, so the casts back to T hold. A key always
 * has its label, and orEmpty only covers a failed lookup.
 */
@Composable
private fun <T> Choice(title: String, labels: Map<T, String>, selected: T, onSelect: (T) -> Unit) {
    Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp))
    @Suppress("UNCHECKED_CAST")
    ChipRow(labels.keys.toList(), selected, { labels[it as T].orEmpty() }, { onSelect(it as T) })
}
