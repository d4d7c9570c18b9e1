/*
 * Launches the settings screen through Robolectric and checks that its six sliders, the bottom
 * sheet panel, the set-wallpaper button and the preview surface all keep to one Configuration.
 * JSON stored under the shared preference key seeds the sliders, and slider changes reach the
 * preview renderer. The button writes the configuration back and then opens the live wallpaper
 * chooser. As in the engine tests, the preview's draw loop is checked through runs of its draw
 * runner queued on the main looper.
 */
package com.elmeno.chroma

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.graphics.PixelFormat
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val gson = Gson()
    private val preferences = RuntimeEnvironment.getApplication()
        .getSharedPreferences("com.elmeno.chroma", Context.MODE_PRIVATE)
    /**
     * Order matters here: every progress list in these tests follows colours, saturation,
     * lightness, dark lightness, speed and pixels.
     */
    private val sliders = listOf(
        R.id.seekbar_colors, R.id.seekbar_saturation, R.id.seekbar_lightness,
        R.id.seekbar_lightness_dark, R.id.seekbar_speed, R.id.seekbar_pixels,
    )

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.progress() = sliders.map { findViewById<SeekBar>(it).progress }

    private fun MainActivity.panel() = BottomSheetBehavior.from(findViewById<View>(R.id.bottom_sheet))

    @Test
    fun opensOnTheDefaultsWithThePanelExpanded() {
        val activity = launch()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, activity.panel().state)
        assertEquals(listOf(1, 80, 80, 40, 2, 0), activity.progress())
    }

    @Test
    fun storedConfigurationPlacesTheSliders() {
        val stored = Configuration(10, 20, 30, 1000, 6, 0)
        preferences.edit().putString("configuration", gson.toJson(stored)).commit()
        val activity = launch()
        // Against the stored arguments, 10, 20 and 30 land on lightness, dark lightness and
        // saturation. The 6 colours show as step 4 (count minus two) and speed 1000 as step 3,
        // while a stored pixel ratio of 0 reads back as 1.
        assertEquals(listOf(4, 30, 10, 20, 3, 0), activity.progress())
        assertEquals(stored.copy(pixelRatio = 1), activity.field("configuration"))
    }

    @Test
    fun slidersHandTheConfigurationToThePreview() {
        val activity = launch()
        sliders.zip(listOf(0, 50, 60, 70, 3, 9)).forEach { (id, progress) ->
            activity.findViewById<SeekBar>(id).progress = progress
        }
        // Colour step 0 gives two colours and pixel step 9 gives a ratio of 10, which are the same
        // offsets as above in reverse.
        val changed = Configuration(60, 70, 50, 1000, 2, 10)
        assertEquals(changed, activity.field("wallpaperRenderer")!!.field("configuration"))
    }

    @Test
    fun setWallpaperStoresTheConfigurationAndOpensThePicker() {
        val activity = launch()
        activity.findViewById<SeekBar>(R.id.seekbar_speed).progress = 0
        activity.findViewById<View>(R.id.button_set_wallpaper).performClick()
        val json = preferences.getString("configuration", null)
        // Speed step 0 is stored as 50, and every other value stays at its default.
        assertEquals(Configuration.DEFAULT.copy(speed = 50), gson.fromJson(json, Configuration::class.java))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
        assertEquals(
            ComponentName(activity, GradientWallpaperService::class.java),
            intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT),
        )
    }

    @Test
    fun handleFoldsAndUnfoldsThePanel() {
        val activity = launch()
        val handle = activity.findViewById<View>(R.id.handler_bottom_sheet)
        handle.performClick()
        // Idling the main looper lets the panel settle before its state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.panel().state)
        handle.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, activity.panel().state)
    }

    @Test
    fun previewLoopFollowsTheSurface() {
        val activity = launch()
        val surface = activity.findViewById<SurfaceView>(R.id.surface)
        val callbacks = shadowOf(surface).fakeSurfaceHolder.callbacks
        val drawRunner = activity.field("drawRunner")
        callbacks.forEach { it.surfaceChanged(surface.holder, PixelFormat.RGBA_8888, 300, 200) }
        val renderer = activity.field("wallpaperRenderer")!!
        // The size passed to surfaceChanged reaches the renderer as its width and height.
        assertEquals(listOf(300, 200), listOf(renderer.field("width"), renderer.field("height")))
        callbacks.forEach { it.surfaceDestroyed(surface.holder) }
        assertEquals(emptyList<Long>(), pendingRuns(drawRunner))
        callbacks.forEach { it.surfaceCreated(surface.holder) }
        shadowOf(Looper.getMainLooper()).idle()
        // Creating the surface again after the loop has run leaves a single run due now, so a
        // create restarts the loop instead of adding a second one.
        callbacks.forEach { it.surfaceCreated(surface.holder) }
        assertEquals(listOf(0L), pendingRuns(drawRunner))
    }
}
