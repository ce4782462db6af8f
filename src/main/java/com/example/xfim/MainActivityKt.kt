@file:JvmName("MainActivityKt")

package com.example.xfim

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import com.example.xfim.ui.theme.XfimTheme

/**
 * Shared key name for passing a movie id; callers must use the same string.
 */
const val MOVIE_ID_KEY = "movieId"

@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    // The preview always renders the dark theme, whatever the saved setting.
    XfimTheme(darkTheme = true) {
        DefaultPreviewContent()
    }
}
