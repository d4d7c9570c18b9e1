package com.elmeno.chroma

import android.os.Looper
import android.os.SystemClock

/** Reads a private field: the screen and the engine keep their renderer and draw loop to themselves. */
fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** The delays, in ms from now, of the messages waiting on the main looper to run [runnable]. */
fun pendingRuns(runnable: Any?): List<Long> =
    generateSequence(Looper.getMainLooper().queue.field("mMessages")) { it.field("next") }
        .filter { it.field("callback") === runnable }
        .map { it.field("when") as Long - SystemClock.uptimeMillis() }
        .toList()
