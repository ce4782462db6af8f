package com.example.xfim.data

/** A genre as shown in the genre filter, with the image of its tile. */
data class Genre(val name: String, val imageUrl: String)
