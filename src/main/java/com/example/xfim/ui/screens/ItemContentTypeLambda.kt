package com.example.xfim.ui.screens

/**
 * Content type is null for every index, so all items share one reuse pool.
 */
class ItemContentTypeLambda(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside items.
        items[index]
        // All items share the same content type
        return null
    }
}
