package com.elmeno.chroma

import android.content.Context
import android.content.res.Configuration

/**
 * Only the night-mode bits of uiMode are compared, so other uiMode flags never change the result.
 */
fun Context.isDarkThemeEnabled() =
    (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
