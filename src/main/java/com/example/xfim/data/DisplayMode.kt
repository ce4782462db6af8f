package com.example.xfim.data

/** How items are laid out: as a list or as a grid. */
enum class DisplayMode {
    /**
     * Entries are compared by identity, so renaming or reordering is safe unless the name or
     * ordinal is persisted.
     */
    LIST,

    GRID
}
