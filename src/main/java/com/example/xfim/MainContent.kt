/*
 * Lays out the app's frame around the navigation host and decides from the current route whether
 * the bottom bar shows. The update prompt depends on two inputs from the caller, showUpdateDialog
 * and updateInfo, plus a local dismissal flag, and it shows only while all three allow it. An
 * outside tap or either button sets the flag, so the dialog stays closed until this composition is
 * recreated.
 */
package com.example.xfim

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.xfim.data.UpdateManager
import com.example.xfim.data.network.UpdateDto
import com.example.xfim.ui.navigation.AppBottomBar
import com.example.xfim.ui.navigation.AppNavHost

/**
 * The app's shell: the bottom bar (hidden while a player fills the screen), the navigation host
 * and, when a newer version is offered, the update dialog, which can be put off for this run.
 */
@Composable
fun MainContent(
    navController: NavHostController,
    showUpdateDialog: Boolean,
    updateInfo: UpdateDto?,
    updateManager: UpdateManager
) {
    // Held with remember rather than rememberSaveable, so a dismissal lasts across recompositions
    // but not across a recreated activity, after which the dialog can show again.
    var updateDismissed by remember { mutableStateOf(false) }
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    // Matched by prefix, so a player route that carries an id still counts. A null route, before
    // the graph has a destination, leaves the bar shown.
    val inPlayer = route?.startsWith("player") == true || route?.startsWith("tv_player") == true

    // The Scaffold's padding holds the bar's height, and the Box applies it so screens are not
    // drawn under the bar.
    Scaffold(bottomBar = { if (!inPlayer) AppBottomBar(navController) }) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            AppNavHost(navController)
        }
    }

    if (showUpdateDialog && updateInfo != null && !updateDismissed) {
        AlertDialog(
            onDismissRequest = { updateDismissed = true },
            title = { Text("Actualizare disponibilă") },
            text = { Text("Versiunea ${updateInfo.versionName} este disponibilă.") },
            confirmButton = {
                TextButton(onClick = {
                    updateManager.openDownload(updateInfo)
                    updateDismissed = true
                }) { Text("Descarcă") }
            },
            dismissButton = {
                TextButton(onClick = { updateDismissed = true }) { Text("Mai târziu") }
            }
        )
    }
}

/**
 * Renders the shell with a fresh controller and no update. The UpdateManager is remembered, so it
 * is built once rather than on every recomposition.
 */
@Composable
fun DefaultPreviewContent() {
    val context = LocalContext.current
    MainContent(
        navController = rememberNavController(),
        showUpdateDialog = false,
        updateInfo = null,
        updateManager = remember { UpdateManager(context) }
    )
}
