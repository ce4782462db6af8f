/*
 * Builds the app's Compose content. Settings state from SettingsViewModel sets the theme and the
 * player orientation, and the navigation controller's current route decides whether that
 * orientation applies. A one-time update check fills the dialog state. The navigation controller,
 * that state and the UpdateManager are then passed down to MainContent.
 */
package com.example.xfim

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.compose.runtime.collectAsState

import com.example.xfim.data.PlayerOrientation
import com.example.xfim.data.UpdateManager
import com.example.xfim.data.network.UpdateDto
import com.example.xfim.ui.screens.SettingsViewModel
import com.example.xfim.ui.theme.XfimTheme

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() takes the instance from the activity's ViewModel store, so
            // recompositions keep reading the same SettingsViewModel and its flows.
            val settingsViewModel: SettingsViewModel = viewModel()
            val isDarkTheme by settingsViewModel.isDarkTheme.collectAsState()
            val orientationSetting by settingsViewModel.playerOrientation.collectAsState()
            val navController = rememberNavController()
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            // The route is null until the back stack has an entry, and the orientation effect
            // below treats that case as a non-player screen.
            val currentRoute = navBackStackEntry?.destination?.route

            // Handle orientation locking based on current route
            LaunchedEffect(orientationSetting, currentRoute) {
                if (currentRoute?.startsWith("player") == true) {
                    // Allow rotation in player
                    requestedOrientation = when (orientationSetting) {
                        PlayerOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        PlayerOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        PlayerOrientation.AUTO -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    }
                } else {
                    // Lock to portrait elsewhere
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }

            // State for Update Dialog
            val context = LocalContext.current
            // remember keeps one UpdateManager for this composition instead of building a new one
            // on every recomposition.
            val updateManager = remember { UpdateManager(context) }
            var updateInfo by remember { mutableStateOf<UpdateDto?>(null) }
            var showUpdateDialog by remember { mutableStateOf(false) }

            // Keyed on Unit, so the check runs once when this content enters composition. A null
            // result leaves the dialog hidden. Otherwise the two state writes cause MainContent to
            // recompose with the new values.
            LaunchedEffect(Unit) {
                val info = updateManager.checkForUpdate()
                if (info != null) {
                    updateInfo = info
                    showUpdateDialog = true
                }
            }


            XfimTheme(darkTheme = isDarkTheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainContent(
                        navController = navController,
                        showUpdateDialog = showUpdateDialog,
                        updateInfo = updateInfo,
                        updateManager = updateManager
                    )
                }
            }
        }
    }
}

/**
 * Key string for a movie id value.
 */
const val MOVIE_ID_KEY = "movieId"

/**
 * Preview-only entry that renders DefaultPreviewContent in the dark theme.
 */
@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    XfimTheme(darkTheme = true) {
        DefaultPreviewContent()
    }
}
