/*
 * Holds a view reply: an action string, a movie id and its views.
 */
package com.example.xfim.data.network

data class IncrementViewResponse(val action: String, val id: Int, val views: Int)
