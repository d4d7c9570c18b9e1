/*
 * Draws real frames into ARGB bitmaps under Robolectric's native graphics and reads pixels back,
 * so the corner pixel shows the current hue and lightness and successive frames show the hue
 * moving.
 */
package com.elmeno.chroma

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GradientWallpaperRendererTest {
    private fun renderer(configuration: Configuration = Configuration.DEFAULT) =
        GradientWallpaperRenderer(RuntimeEnvironment.getApplication(), configuration)

    /**
     * Each call sets the canvas size first, because sizes vary between calls, and each draw counts
     * as one animation step.
     */
    private fun GradientWallpaperRenderer.frame(size: Int = 1000): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        setCanvasSize(size, size)
        draw(Canvas(bitmap))
        return bitmap
    }

    private fun hsv(hue: Float, value: Float) = Color.HSVToColor(floatArrayOf(hue, 0.8f, value))

    @Test
    fun startsAtTheFirstOfTheLastHues() {
        assertEquals(hsv(240f, 0.8f), renderer().frame().getPixel(0, 0))
    }

    @Test
    fun movesEveryHueOneDegreeAFrameAndWraps360To0() {
        val renderer = renderer(Configuration.DEFAULT.copy(colors = 2))
        // Seventy cheap 10-pixel frames advance the hues, so the next frame's corner is expected
        // at hue 9, past the wrap from 360.
        repeat(70) { renderer.frame(10) }
        assertEquals(hsv(9f, 0.8f), renderer.frame().getPixel(0, 0))
    }

    @Test
    @Config(qualifiers = "night")
    fun darkThemeTakesLightnessDarkTheme() {
        assertEquals(hsv(240f, 0.4f), renderer().frame().getPixel(0, 0))
    }

    @Test
    fun pixelRatioDrawsBlocksOverTheWholeCanvas() {
        // Ratio 10 on 100 pixels gives 10-pixel blocks, and full alpha at the far corner shows
        // that the last block reaches the edge.
        val bitmap = renderer(Configuration.DEFAULT.copy(pixelRatio = 10)).frame(100)
        assertEquals(bitmap.getPixel(0, 0), bitmap.getPixel(9, 9))
        assertEquals(bitmap.getPixel(90, 90), bitmap.getPixel(99, 99))
        assertNotEquals(bitmap.getPixel(0, 0), bitmap.getPixel(99, 99))
        assertEquals(0xFF, Color.alpha(bitmap.getPixel(99, 99)))
    }
}
