/*
 * Shows a live preview of a gradient wallpaper in a SurfaceView and lets the user tune it from a
 * bottom-sheet panel of sliders. The settings are read from shared preferences as Gson JSON, held
 * in an immutable Configuration that each slider replaces with a copy, and are passed to a
 * GradientWallpaperRenderer. A Handler loop calls draw() again and again, waiting
 * configuration.speed milliseconds between frames. The surface callbacks start and stop that loop.
 * The set-wallpaper button saves the configuration and opens the system live wallpaper picker for
 * GradientWallpaperService.
 */
package com.elmeno.chroma

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

class MainActivity : AppCompatActivity(), SurfaceHolder.Callback {

    private lateinit var surfaceHolder: SurfaceHolder
    private lateinit var wallpaperRenderer: GradientWallpaperRenderer

    private lateinit var configuration: Configuration

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so every
     * draw() runs on that thread, the same one that runs the slider callbacks.
     */
    private val handler = Handler()
    /**
     * One shared Runnable instance lets removeCallbacks cancel the pending frame before a new one
     * is posted, so at most one frame is queued at a time.
     */
    private val drawRunner = Runnable { draw() }

    /**
     * Set by surfaceCreated and surfaceDestroyed; draw() reads it to decide whether to schedule
     * the next frame.
     */
    private var surfaceVisible: Boolean = true

    /**
     * Frame delays in milliseconds, picked by index with the speed slider; for example, progress 2
     * gives a 500 ms pause between frames.
     */
    private val refreshRateSteps = arrayOf(50L, 100L, 500L, 1000L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        handler.removeCallbacks(drawRunner)
        // This post runs only after onCreate returns, so surfaceHolder is assigned by then; if the
        // surface is not ready yet, lockCanvas gives null and the loop simply reschedules.
        handler.post(drawRunner)

        val surface = findViewById<SurfaceView>(R.id.surface)
        surfaceHolder = surface.holder
        surfaceHolder.setFormat(PixelFormat.RGBA_8888)
        surfaceHolder.addCallback(this)

        val gson = Gson()

        val sharedPreferences: SharedPreferences =
            getSharedPreferences(packageName, Context.MODE_PRIVATE);
        // On first launch there is no stored string, so the JSON of Configuration.DEFAULT is used
        // and parsed back, giving one code path for both cases.
        val json: String? =
            sharedPreferences.getString("configuration", gson.toJson(Configuration.DEFAULT));
        configuration = gson.fromJson(json, Configuration::class.java)
        if (configuration.pixelRatio == 0) configuration =
            configuration.copy(pixelRatio = 1)  // a pixel ratio of 0 is not usable

        // The renderer starts with the loaded values; each slider below hands it a fresh copy
        // rather than changing a shared object.
        wallpaperRenderer = GradientWallpaperRenderer(this, configuration)

        // ======================= the options panel shit ==============================

        findViewById<SeekBar>(R.id.seekbar_colors).progress = configuration.colors - 2
        // The progress is set before the listener is attached, so setting the starting position
        // does not push a change. The offset of 2 maps progress 0 to two colors, and progress 3 to
        // five.
        findViewById<SeekBar>(R.id.seekbar_colors).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                configuration = configuration.copy(colors = progress + 2)
                wallpaperRenderer.setConfiguration(configuration)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        findViewById<SeekBar>(R.id.seekbar_saturation).progress = configuration.saturation
        findViewById<SeekBar>(R.id.seekbar_saturation).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                configuration = configuration.copy(saturation = progress)
                wallpaperRenderer.setConfiguration(configuration)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        findViewById<SeekBar>(R.id.seekbar_lightness).progress = configuration.lightness
        findViewById<SeekBar>(R.id.seekbar_lightness).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                configuration = configuration.copy(lightness = progress)
                wallpaperRenderer.setConfiguration(configuration)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        findViewById<SeekBar>(R.id.seekbar_lightness_dark).progress =
            configuration.lightnessDarkTheme
        findViewById<SeekBar>(R.id.seekbar_lightness_dark).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                configuration = configuration.copy(lightnessDarkTheme = progress)
                wallpaperRenderer.setConfiguration(configuration)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // The slider gets one position per entry, so max is 3 for the four steps and progress
        // always indexes inside refreshRateSteps.
        findViewById<SeekBar>(R.id.seekbar_speed).max = refreshRateSteps.size - 1
        // The stored speed is looked up by value; a speed that equals a step, such as 1000, puts
        // the thumb at index 3.
        findViewById<SeekBar>(R.id.seekbar_speed).progress =
            refreshRateSteps.indexOf(configuration.speed)
        findViewById<SeekBar>(R.id.seekbar_speed).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                configuration = configuration.copy(speed = refreshRateSteps[progress])
                wallpaperRenderer.setConfiguration(configuration)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // Progress 0..500 maps to a pixel ratio of 1..501, so the renderer never receives 0 from
        // this slider.
        findViewById<SeekBar>(R.id.seekbar_pixels).max = 500
        findViewById<SeekBar>(R.id.seekbar_pixels).progress = configuration.pixelRatio - 1
        findViewById<SeekBar>(R.id.seekbar_pixels).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                configuration = configuration.copy(pixelRatio = progress + 1)
                wallpaperRenderer.setConfiguration(configuration)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // commit writes the JSON synchronously, so the stored configuration is saved before the
        // picker activity starts.
        findViewById<MaterialButton>(R.id.button_set_wallpaper).setOnClickListener {
            val sharedPreferences: SharedPreferences =
                getSharedPreferences(packageName, Context.MODE_PRIVATE);
            val editor = sharedPreferences.edit();
            editor.putString("configuration", gson.toJson(configuration));
            editor.commit();

            // The picker is pointed straight at GradientWallpaperService through the component
            // extra.
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(this, GradientWallpaperService::class.java)
            )
            startActivity(intent)
        }

        // The sheet opens expanded; tapping its handle switches between the expanded and collapsed
        // states.
        val behavior = BottomSheetBehavior.from<LinearLayout>(findViewById(R.id.bottom_sheet))
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        findViewById<View>(R.id.handler_bottom_sheet).setOnClickListener {
            if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            } else {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    /**
     * A new surface restarts the frame loop; removing first keeps a frame that is already queued
     * from doubling the loop.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceVisible = true
        handler.removeCallbacks(drawRunner)
        handler.post(drawRunner)
    }

    /**
     * The renderer receives every new surface size, including the first one, which arrives right
     * after surfaceCreated.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        wallpaperRenderer.setCanvasSize(width, height)
    }

    /**
     * Clearing the flag and the queued frame stops the loop until the surface is created again.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceVisible = false
        handler.removeCallbacks(drawRunner)
    }

    /**
     * The canvas is posted in finally, so a locked surface is released even when the renderer
     * throws.
     */
    private fun draw() {
        var canvas: Canvas? = null
        try {
            canvas = surfaceHolder.lockCanvas()
            if (canvas != null) {
                wallpaperRenderer.draw(canvas)
            }
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas)
            }
        }
        // Dropping any pending copy before posting keeps one frame scheduled even when draw() was
        // triggered from several places.
        handler.removeCallbacks(drawRunner)
        // keep redrawing at the configured interval while the surface is visible
        if (surfaceVisible) {
            handler.postDelayed(drawRunner, configuration.speed)
        }

    }
}
