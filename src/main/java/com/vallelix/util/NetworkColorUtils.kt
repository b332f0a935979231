/*
 * Applies the app's theme colors, read from the NetworkColors singleton at call time, to window
 * system bars, toolbars, collapsing toolbars, tabs, menu icons and progress bars. Functions that
 * take an optional color fall back to a NetworkColors value when it is null.
 * updateToolbarAndStatusBarColors chains the smaller setters: status bar first, then toolbar
 * background, title and navigation icon. Views keep whatever colors they were given until one of
 * these functions runs again.
 */
package com.vallelix.util

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.annotation.ColorInt
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.vallelix.extensions.addSystemUiFlag
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.removeSystemUiFlag
import nl.vallelix.socrates.R

object NetworkColorUtils {

    @JvmStatic
    @JvmOverloads
    fun setStatusBarColor(activity: Activity, @ColorInt color: Int? = null) {
        val statusBarColor: Int = color ?: NetworkColors.getInstance().statusBarColor
        val window = activity.window

        // Navbar

        if (statusBarColor == Color.BLACK) {
            // The flag is cleared only when both the status bar color and the current navigation
            // bar color are black; in every other case it is added. window.statusBarColor only
            // takes effect while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
            if (window.navigationBarColor == Color.BLACK) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        // Statusbar

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up, a color that ColorUtil classifies as LIGHT switches the status bar
            // to dark icons. Otherwise the flag is removed, so an earlier light setting does not
            // linger.
            val lightStatusBar = ColorUtil.getColorBrightness(statusBarColor) == ColorBrightness.LIGHT

            if (lightStatusBar) {
                window.addSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            } else {
                window.removeSystemUiFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }
        }

        window.statusBarColor = statusBarColor
    }

    @JvmStatic
    @JvmOverloads
    fun getTintedUpArrowDrawable(context: Context, arrowResDrawable: Drawable? = null): Drawable? {
        val toolbarFgColor = NetworkColors.getInstance().toolbarFgColor
        val arrowDrawable = arrowResDrawable ?: ContextCompat.getDrawable(context, R.drawable.ic_arrow_back_white_24dp)
        // SRC_ATOP paints every non-transparent pixel of the arrow with the toolbar foreground
        // color, keeping its shape. The result is null only when no drawable was passed and the
        // resource lookup yields null.
        arrowDrawable?.colorFilter = PorterDuffColorFilter(toolbarFgColor, PorterDuff.Mode.SRC_ATOP)
        return arrowDrawable
    }

    @JvmStatic
    @JvmOverloads
    fun setMenuIconsTint(menu: Menu, @ColorInt color: Int? = null) {
        val tintColor = color ?: NetworkColors.getInstance().toolbarFgColor

        for (index in 0 until menu.size()) {
            val menuItem = menu.getItem(index)

            val menuItemIcon = menuItem.icon
            // Each icon is replaced with the wrapped, mutated, tinted drawable from
            // tintDrawableSafely; items without an icon stay without one.
            menuItem.icon = if (menuItemIcon != null) {
                tintDrawableSafely(menuItemIcon, tintColor)
            } else {
                null
            }
        }
    }

    @JvmStatic
    fun tintDrawableSafely(drawable: Drawable, @ColorInt tintColor: Int): Drawable {
        // mutate() gives the wrapped drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        return DrawableCompat.wrap(drawable).apply {
            mutate()
            DrawableCompat.setTint(this, tintColor)
        }
    }

    @JvmStatic
    fun updateToolbarAndStatusBarColors(activity: Activity, toolbar: Toolbar) {
        setStatusBarColor(activity)
        updateToolbarColors(toolbar)
    }

    @JvmStatic
    fun updateCollapsingToolbarAndStatusBarColors(activity: Activity, collapsingToolbar: CollapsingToolbarLayout) {
        val colors = NetworkColors.getInstance()

        // A transparent expanded title hides the title while the layout is expanded. The collapsed
        // title, content scrim and status bar scrim take the NetworkColors toolbar and status bar
        // colors.
        collapsingToolbar.setExpandedTitleColor(activity.getColorCompat(android.R.color.transparent))
        collapsingToolbar.setContentScrimColor(colors.toolbarBgColor)
        collapsingToolbar.setStatusBarScrimColor(colors.statusBarColor)
        collapsingToolbar.setCollapsedTitleTextColor(colors.toolbarFgColor)
    }

    fun updateToolbarColors(toolbar: Toolbar) {
        val colors = NetworkColors.getInstance()

        toolbar.setBackgroundColor(colors.toolbarBgColor)
        toolbar.setTitleTextColor(colors.toolbarFgColor)
        setToolbarNavigationIconColor(toolbar)
    }

    @JvmStatic
    @JvmOverloads
    fun setToolbarNavigationIconColor(toolbar: Toolbar, @ColorInt color: Int? = null) {
        val foregroundColor = color ?: NetworkColors.getInstance().toolbarFgColor
        toolbar.navigationIcon?.colorFilter = PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP)
    }

    @JvmStatic
    fun updateTabLayoutColors(tabLayout: TabLayout) {
        val colors = NetworkColors.getInstance()
        // The selected tab text keeps the full foreground color; with a white foreground,
        // unselected text becomes 0xB2FFFFFF.
        tabLayout.setBackgroundColor(colors.toolbarBgColor)
        // Unselected tabs use the foreground color at about 70% alpha
        tabLayout.setTabTextColors(
            ColorUtils.setAlphaComponent(colors.toolbarFgColor, 178),
            colors.toolbarFgColor
        )
    }

    @JvmStatic
    fun setDefaultProgressBarColor(progressBar: ProgressBar) {
        val colors = NetworkColors.getInstance()
        // The progress is tinted with the toolbar background color, not the foreground.
        progressBar.progressTintList = ColorStateList.valueOf(colors.toolbarBgColor)
    }
}
