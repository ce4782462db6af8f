package com.example.xfim.data

/**
 * Orientation choice for the player; AUTO follows the device's sensor.
 */
enum class PlayerOrientation {
    AUTO,
    LANDSCAPE,
    PORTRAIT
}
