/*
 * Paints a radial hue gradient from the top-left corner into a bitmap shrunk by pixelRatio, then
 * stretches it over the canvas. draw uses the size last given to setCanvasSize, and each draw
 * shifts every hue one degree to animate the colors.
 */
package com.elmeno.chroma

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import kotlin.math.pow
import kotlin.math.sqrt

class GradientWallpaperRenderer(private val context: Context, private var configuration: Configuration) {
        private val paint = Paint()
        private var colors = floatArrayOf(240f, 300f, 360f)

        init {
                setConfiguration(configuration)
        }

        private var width = 0
        private var height = 0

        fun setConfiguration(configuration: Configuration) {
                this.configuration = configuration
                // Keeps the last N of six evenly spaced hues: colors = 3 gives 240, 300 and 360,
                // and a count above six keeps all six.
                colors = floatArrayOf(60f, 120f, 180f, 240f, 300f, 360f).takeLast(configuration.colors).toFloatArray()
        }

        fun setCanvasSize(width: Int, height: Int) {
                this.width = width
                this.height = height
        }

        fun draw(canvas: Canvas) {
                // Calculate radius of gradient
                val radius = hypotenuse(width / configuration.pixelRatio.toFloat(), height / configuration.pixelRatio.toFloat())

                // The radius equals the diagonal, so the last color lands on the bottom-right
                // corner; 1080 by 1920 at ratio 1 gives about 2203. Null positions space the
                // colors evenly, and MIRROR reflects them beyond the radius.
                paint.shader = RadialGradient(
                    0f, 0f, radius, // Centered on top left
                    colors.map {
                            Color.HSVToColor(floatArrayOf(it,
                                configuration.saturation / 100f,
                                when {
                                        // The theme is checked on every frame, so a switch to dark
                                        // mode changes brightness at the next draw.
                                        context.isDarkThemeEnabled() -> configuration.lightnessDarkTheme / 100f
                                        else -> configuration.lightness / 100f
                                },
                            ))
                    }.toIntArray(),
                    null, // Equidistant colors
                    Shader.TileMode.MIRROR
                )

                // Draw at pixel ratio and scale up
                val bitmap = Bitmap.createBitmap(width / configuration.pixelRatio, height / configuration.pixelRatio, Bitmap.Config.ARGB_8888)
                Canvas(bitmap).drawRect(0f, 0f, width / configuration.pixelRatio.toFloat(), height / configuration.pixelRatio.toFloat(), paint)

                // A null source rectangle stretches the whole reduced bitmap, such as 540 by 960
                // at ratio 2, over the full canvas.
                canvas.drawBitmap(bitmap, null, Rect(0, 0, width, height), null)

                nextColors()
        }

        private fun nextColors() {
                // Hue 360 wraps to 0, the same color, so 240, 300, 360 becomes 241, 301, 0;
                // whole-number steps keep the equality exact.
                colors = colors.map { if (it == 360f) 0f else it + 1 }.toFloatArray()
        }

        private fun hypotenuse(a: Float, b: Float): Float {
                return sqrt(a.pow(2) + b.pow(2))
        }
}
