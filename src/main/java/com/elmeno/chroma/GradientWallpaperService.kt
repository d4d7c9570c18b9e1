/*
 * Runs the gradient as a live wallpaper. Each engine loads the configuration from private
 * preferences as JSON and hands it to a renderer. It redraws on a Handler loop spaced by
 * configuration.speed milliseconds. The loop continues only while the visible flag is set:
 * visibility and surface callbacks start or cancel it, and preference changes replace the
 * configuration for later frames.
 */
package com.elmeno.chroma

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.os.Handler
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import com.google.gson.Gson

class GradientWallpaperService : WallpaperService() {
        override fun onCreateEngine(): Engine = GradientWallpaperEngine(applicationContext)

        inner class GradientWallpaperEngine(private val context: Context) : Engine(), SharedPreferences.OnSharedPreferenceChangeListener {
                private val handler = Handler()
                private val drawRunner = object : Runnable {
                        override fun run() {
                                draw()
                        }
                }
                private var visible = true
                private val gson = Gson()

                private var configuration: Configuration

                private val wallpaperRenderer: GradientWallpaperRenderer

                init {
                        val preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                        // Registered so later writes to the stored configuration reach
                        // onSharedPreferenceChanged; onDestroy removes it again.
                        preferences.registerOnSharedPreferenceChangeListener(this)
                        // With nothing stored yet, the defaults are used, as on the app's first launch.
                        configuration = gson.fromJson(preferences.getString("configuration", gson.toJson(Configuration.DEFAULT)), Configuration::class.java)

                        wallpaperRenderer = GradientWallpaperRenderer(context, configuration)

                        // Clearing pending runs before posting keeps at most one draw queued; the
                        // same pairing recurs wherever the loop restarts.
                        handler.removeCallbacks(drawRunner)
                        handler.post(drawRunner)
                }

                override fun onDestroy() {
                        super.onDestroy()
                        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this)
                }

                override fun onVisibilityChanged(visible: Boolean) {
                        this.visible = visible
                        if (visible) {
                                handler.removeCallbacks(drawRunner)
                                handler.post(drawRunner)
                        } else {
                                handler.removeCallbacks(drawRunner)
                        }
                }

                override fun onSurfaceDestroyed(holder: SurfaceHolder) {
                        super.onSurfaceDestroyed(holder)
                        // Clearing visible keeps any later draw from rescheduling the loop.
                        visible = false
                        handler.removeCallbacks(drawRunner)
                }

                override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                        super.onSurfaceChanged(holder, format, width, height)

                        // The new size takes effect on the next frame; nothing is redrawn here.
                        wallpaperRenderer.setCanvasSize(width, height)
                }

                override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) {
                        super.onSurfaceRedrawNeeded(holder)
                        // Draws at once instead of waiting for the delay; draw also resets the
                        // pending run, so the loop timing restarts from here.
                        draw()
                }

                fun draw() {
                        val holder = surfaceHolder
                        var canvas: Canvas? = null

                        try {
                                // lockCanvas can return null when the surface is not ready; that
                                // frame is skipped, but the loop is still rescheduled.
                                canvas = holder.lockCanvas()

                                if (canvas != null) {
                                        wallpaperRenderer.draw(canvas)
                                }
                        } finally {
                                // Unlocking in finally, and only when a canvas was locked,
                                // releases the surface even if rendering throws.
                                canvas?.let {
                                        holder.unlockCanvasAndPost(canvas)
                                }
                        }

                        handler.removeCallbacks(drawRunner)
                        if (visible) {
                                // Each frame advances the hues one degree, so speed 500 completes
                                // a full 360-degree cycle in 180 seconds.
                                handler.postDelayed(drawRunner, configuration.speed)
                        }
                }

                override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
                        // Any key change re-reads the whole configuration; the engine's copy sets
                        // the next delay and the renderer's copy the next colors.
                        configuration = gson.fromJson(sharedPreferences!!.getString("configuration", null), Configuration::class.java)
                        wallpaperRenderer.setConfiguration(configuration)
                }
        }
}
