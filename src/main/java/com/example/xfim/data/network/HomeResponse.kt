/*
 * Holds one page of movies, with page, limit and total counts.
 */
package com.example.xfim.data.network

data class HomeResponse(val action: String, val page: Int, val limit: Int, val total: Int, val items: List<MovieDto>)
