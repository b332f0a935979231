/*
 * Tests, sets and clears decor view system UI visibility bits, writing only when the bits need
 * changing.
 */
package com.vallelix.extensions

import android.view.Window

/**
 * True only when every bit is set.
 */
inline fun Window.hasSystemUiFlag(flag: Int) = decorView.systemUiVisibility and flag == flag

fun Window.addSystemUiFlag(flag: Int) {
    if (!hasSystemUiFlag(flag)) {
        decorView.systemUiVisibility = decorView.systemUiVisibility or flag
    }
}

fun Window.removeSystemUiFlag(flag: Int) {
    if (hasSystemUiFlag(flag)) {
        decorView.systemUiVisibility = decorView.systemUiVisibility and flag.inv()
    }
}
