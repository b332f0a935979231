/*
 * Holds the active network's theme colours in a single shared instance; updateColorsFromTheme is
 * the only writer, and views read the current values.
 */
package com.vallelix.util

import android.graphics.Color
import androidx.annotation.ColorInt
import com.vallelix.model.Network

/**
 * The colours of the active network's theme, process wide. Until a theme is applied (and for
 * colours a theme lacks or gives in a form Color.parseColor rejects) the app's defaults apply.
 */
class NetworkColors private constructor() {
    /**
     * The setters are private, so only updateColorsFromTheme changes the colours.
     */
    @ColorInt var toolbarBgColor = DEFAULT_TOOLBAR_BG
        private set
    @ColorInt var toolbarFgColor = DEFAULT_TOOLBAR_FG
        private set
    @ColorInt var statusBarColor = DEFAULT_STATUS_BAR
        private set
    /**
     * Until a theme is applied, link and button use the default toolbar colour.
     */
    @ColorInt var networkLinkColor = DEFAULT_TOOLBAR_BG
        private set
    @ColorInt var networkButtonColor = DEFAULT_TOOLBAR_BG
        private set
    @ColorInt val defaultPrimaryTextColor = Color.parseColor("#212121")
    @ColorInt val defaultToolbarFgColor = DEFAULT_TOOLBAR_FG

    /**
     * Each call sets all five colours, so a null theme restores every default.
     */
    fun updateColorsFromTheme(theme: Network.Theme?) {
        toolbarBgColor = parse(theme?.toolbarBackgroundColor, DEFAULT_TOOLBAR_BG)
        toolbarFgColor = parse(theme?.toolbarForegroundColor, DEFAULT_TOOLBAR_FG)
        statusBarColor = parse(theme?.statusBarColor, DEFAULT_STATUS_BAR)
        // Link and button fall back to the toolbar colour just resolved, so it must be set first;
        // e.g. a theme with toolbar "#FF0000" and no link colour gives red links.
        networkLinkColor = parse(theme?.linkColor, toolbarBgColor)
        networkButtonColor = parse(theme?.buttonColor, toolbarBgColor)
    }

    /**
     * runCatching turns a rejected string, such as "#12", into the default.
     */
    private fun parse(color: String?, @ColorInt default: Int): Int =
        color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: default

    companion object {
        private val DEFAULT_TOOLBAR_BG = Color.parseColor("#1565C0")
        private val DEFAULT_STATUS_BAR = Color.parseColor("#0D47A1")
        private const val DEFAULT_TOOLBAR_FG = Color.WHITE
        /**
         * Kotlin's default lazy is synchronized, so one instance serves the process.
         */
        private val shared by lazy { NetworkColors() }

        @JvmStatic
        fun getInstance(): NetworkColors = shared
    }
}

enum class ColorBrightness { LIGHT, DARK }

object ColorUtil {
    /** Perceived brightness (ITU-R BT.601 weights) above one half counts as light. */
    @JvmStatic
    fun getColorBrightness(@ColorInt color: Int): ColorBrightness {
        // E.g. yellow (255, 255, 0) gives 225.9 and is LIGHT; blue (0, 0, 255) gives 29.1 and is
        // DARK.
        val luma = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
        // 127.5 is half of the 255 channel maximum.
        return if (luma > 127.5) ColorBrightness.LIGHT else ColorBrightness.DARK
    }
}

class ActivityDestroyedBySystemException(message: String) : RuntimeException(message)
