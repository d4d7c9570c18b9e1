/*
 * Holds the wallpaper's tuning values, which the service reads from preferences as JSON and the
 * renderer draws with.
 */
package com.elmeno.chroma

data class Configuration(
        val lightness: Int,
        val lightnessDarkTheme: Int,
        val saturation: Int,
        val speed: Long,
        val colors: Int,
        val pixelRatio: Int,
) {
        companion object {
                /**
                 * Used whenever no configuration is stored; speed is the delay between frames in
                 * milliseconds.
                 */
                val DEFAULT = Configuration(
                        lightness = 80,
                        lightnessDarkTheme = 40,
                        saturation = 80,
                        speed = 500,
                        colors = 3,
                        pixelRatio = 1,
                )
        }
}
