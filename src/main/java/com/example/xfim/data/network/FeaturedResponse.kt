/*
 * Holds a featured reply: an action string and a list of movies.
 */
package com.example.xfim.data.network

data class FeaturedResponse(val action: String, val items: List<MovieDto>)
