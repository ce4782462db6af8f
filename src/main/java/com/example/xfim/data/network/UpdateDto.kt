package com.example.xfim.data.network

import com.squareup.moshi.Json

/** The newest version of the app that the server offers, and where to download it. */
data class UpdateDto(
    val action: String,
    @Json(name = "version_code") val versionCode: Int,
    @Json(name = "version_name") val versionName: String,
    @Json(name = "download_url") val downloadUrl: String
)
