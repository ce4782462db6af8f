package com.example.xfim.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import com.example.xfim.data.network.MovieRepository
import com.example.xfim.data.network.UpdateDto

/** Compares the server's newest version with the installed one and opens its download. */
class UpdateManager(private val context: Context) {

    /** The newer version, or null when the installed one is the newest or the server is out of reach. */
    suspend fun checkForUpdate(): UpdateDto? = try {
        val latest = MovieRepository.api.update()
        val installed = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        )
        // The Int versionCode is widened to compare with the Long installed code. Server 12 and
        // installed 11 returns latest; 11 and 11 returns null.
        if (latest.versionCode > installed) latest else null
    } catch (e: Exception) {
        // Any failure, whether network, parsing or package lookup, ends as "no update", so the
        // caller never sees an exception.
        null
    }

    fun openDownload(update: UpdateDto) {
        // NEW_TASK is required because the context may not be an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
