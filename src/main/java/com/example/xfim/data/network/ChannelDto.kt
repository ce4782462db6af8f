package com.example.xfim.data.network

import com.squareup.moshi.Json

/** A TV channel and the address of its live stream. */
data class ChannelDto(
    val id: Int,
    val name: String,
    @Json(name = "logo_url") val logoUrl: String?,
    @Json(name = "stream_url") val streamUrl: String
)

/** A reply that is a plain list, such as action=years or action=channels. */
data class ItemsResponse<T>(val action: String, val items: List<T>)
