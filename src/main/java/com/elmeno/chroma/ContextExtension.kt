package com.elmeno.chroma

import android.content.Context

/**
 * Only the bits under mask 0x30 are compared, so other uiMode flags never change the result.
 */
fun Context.isDarkThemeEnabled() =
    (resources.configuration.uiMode and 0x30) == 0x20
