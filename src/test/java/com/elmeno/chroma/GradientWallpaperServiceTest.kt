/*
 * Drives the wallpaper engine from a service built by Robolectric. Each test writes a
 * Configuration as Gson JSON under the preference key the service reads, then inspects the
 * engine's private renderer and draw runner. The draw loop is seen through runs of that runner
 * queued on the main looper, and their delays show when the next frame is due.
 */
package com.elmeno.chroma

import android.content.Context
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GradientWallpaperServiceTest {
    private val preferences = RuntimeEnvironment.getApplication()
        .getSharedPreferences("com.elmeno.chroma", Context.MODE_PRIVATE)

    private fun store(configuration: Configuration) =
        preferences.edit().putString("configuration", Gson().toJson(configuration)).commit()

    private fun engine() = Robolectric.setupService(GradientWallpaperService::class.java)
        .onCreateEngine() as GradientWallpaperService.GradientWallpaperEngine

    @Test
    fun startsOnTheDefaultsWithNothingStored() {
        assertEquals(Configuration.DEFAULT, engine().field("configuration"))
    }

    @Test
    fun drawsTheStoredConfigurationAndTakesUpAChangeAtOnce() {
        // It is stored before the engine exists, so creating the engine must read it. The later
        // rewrite checks that the engine follows preference changes without being recreated.
        val stored = Configuration(10, 20, 30, 1000, 6, 2)
        store(stored)
        val engine = engine()
        assertEquals(stored, engine.field("wallpaperRenderer")!!.field("configuration"))
        store(stored.copy(speed = 50))
        assertEquals(stored.copy(speed = 50), engine.field("wallpaperRenderer")!!.field("configuration"))
        engine.draw()
        // After a draw, the only queued run waits the configured speed of 50 ms, so speed acts as
        // the delay between frames.
        assertEquals(listOf(50L), pendingRuns(engine.field("drawRunner")))
    }

    @Test
    fun drawsOnlyWhileVisibleWithASurfaceInOneLoop() {
        val engine = engine()
        val drawRunner = engine.field("drawRunner")
        engine.onVisibilityChanged(false)
        assertEquals(emptyList<Long>(), pendingRuns(drawRunner))
        engine.onVisibilityChanged(true)
        engine.onSurfaceRedrawNeeded(engine.surfaceHolder)
        // The repeated visibility call must not queue a second run: one run due now means one
        // loop.
        engine.onVisibilityChanged(true)
        assertEquals(listOf(0L), pendingRuns(drawRunner))
        engine.onSurfaceRedrawNeeded(engine.surfaceHolder)
        assertEquals(listOf(500L), pendingRuns(drawRunner))
        engine.onSurfaceDestroyed(engine.surfaceHolder)
        assertEquals(emptyList<Long>(), pendingRuns(drawRunner))
    }
}
