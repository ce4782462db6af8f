/*
 * Turns an (index, item) key function into an index-only lookup.
 */
package com.example.xfim.ui.screens

class ItemKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
