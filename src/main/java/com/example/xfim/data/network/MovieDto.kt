/*
 * Holds one movie record; each @Json annotation maps a snake_case JSON key onto its camelCase
 * property.
 */
package com.example.xfim.data.network

import com.squareup.moshi.Json

/**
 * Only genres and views have defaults, empty and zero; every other nullable field must still be
 * passed.
 */
data class MovieDto(
    val id: Int,
    val title: String,
    @Json(name = "poster_url") val posterUrl: String?,
    @Json(name = "backdrop_url") val backdropUrl: String?,
    @Json(name = "imdb_rating") val imdbRating: Double?,
    @Json(name = "imdb_id") val imdbId: String?,
    @Json(name = "tmdb_id") val tmdbId: Int?,
    @Json(name = "release_year") val releaseYear: Int?,
    val genres: List<String> = emptyList(),
    val overview: String?,
    @Json(name = "duration_minutes") val durationMinutes: Int?,
    @Json(name = "video_url") val videoUrl: String?,
    @Json(name = "subs_url") val subsUrl: String?,
    @Json(name = "trailer_url") val trailerUrl: String?,
    val views: Int = 0
)
