/*
 * Models one movie; only id, title, genres and views cannot be null.
 */
package com.example.xfim.data

/**
 * As a data class, equality compares all fifteen properties, not just id.
 */
data class Movie(
    val id: Int,
    val title: String,
    val posterUrl: String?,
    val backdropUrl: String?,
    val imdbRating: Double?,
    val imdbId: String?,
    val tmdbId: Int?,
    val releaseYear: Int?,
    val genres: List<String>,
    val overview: String?,
    val durationMinutes: Int?,
    val videoUrl: String?,
    val subsUrl: String?,
    val trailerUrl: String?,
    val views: Int
)
