package com.example.xfim.data

/**
 * Orientation choice for the player; AUTO presumably follows the device.
 */
enum class PlayerOrientation {
    AUTO,
    LANDSCAPE,
    PORTRAIT
}
