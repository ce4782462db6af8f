/*
 * Holds a fixed, in-memory catalogue of 24 genre entries. Each entry pairs a display name with one
 * shared image URL. The object is initialised on first access, so the list is built once and then
 * reused for every later read of genres.
 */
package com.example.xfim.data

/**
 * The full list of movie genres.
 * The same placeholder image is used for each genre tile.
 */
object GenreDataSource {

    /**
     * As a compile-time constant, this is inlined wherever it is used, so changing it changes the
     * image of every genre tile at once.
     */
    private const val PLACEHOLDER_IMAGE =
        "https://image.tmdb.org/t/p/original/h8gHn0OzBoaefsYseUByqsmEDMY.jpg"

    /**
     * Entries keep the order written here, and callers iterate them in that order because nothing
     * sorts the list. The list is exposed as a read-only List, and nothing checks that names are
     * unique.
     */
    val genres: List<Genre> = listOf(
        Genre(name = "Actiune", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Aventura", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Animatie", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Biografic", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Coreene", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Comedie", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Crima", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Documentare", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Drama", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Familie", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Fantezie", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Horror", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Indiene", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Istoric", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Mister", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Musical", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Razboi", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Romantice", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Sci-Fi", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Sport", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Thriller", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Western", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Romanesti", imageUrl = PLACEHOLDER_IMAGE),
        Genre(name = "Craciun", imageUrl = PLACEHOLDER_IMAGE)
    )
}
