/*
 * Models menu entries for display as a closed set of variants, each with a numeric UI id, a title
 * and an icon. Two variants also carry a URI through a shared interface, while the others hold an
 * app entry or nothing extra.
 */
package com.vallelix.ui.models

import com.vallelix.model.AppEntry
import java.net.URI

sealed class MenuItemUiModel(
    open val uiId: Int,
    open val title: String,
    open val icon: MenuIcon,
) {
    /**
     * Only MenuItemEntry and MenuItemAppEntry implement this, so callers can read a URI without
     * matching each variant.
     */
    interface MenuItemWithUri { val uri: URI }

    data class MenuItemEntry(
        override val uri: URI,
        override val title: String,
        override val icon: MenuIcon,
        override val uiId: Int,
    ) : MenuItemUiModel(uiId, title, icon), MenuItemWithUri

    data class MenuItemAppEntry(
        val appEid: String,
        override val uri: URI,
        override val title: String,
        override val icon: MenuIcon,
        override val uiId: Int,
    ) : MenuItemUiModel(uiId, title, icon), MenuItemWithUri

    /**
     * Has no URI and keeps the whole AppEntry instead.
     */
    data class LegacyExternalAppEntry(
        override val title: String,
        override val icon: MenuIcon,
        override val uiId: Int,
        val appEntry: AppEntry,
    ) : MenuItemUiModel(uiId, title,icon)

    data class LegacyFeatureEntry(
        override val title: String,
        override val icon: MenuIcon,
        override val uiId: Int,
    ) : MenuItemUiModel(uiId, title, icon)

    /**
     * Sealed, so a when over icon kinds is exhaustive with these five cases; NoIcon is one shared
     * instance.
     */
    sealed class MenuIcon {
        data class UrlIcon(val url: String) : MenuIcon()
        data class ResourceIcon(val resourceId: Int) : MenuIcon()
        data class UnicodeIcon(val unicode: String) : MenuIcon()
        data class FontAwesomeIcon(val name: String) : MenuIcon()
        object NoIcon : MenuIcon()
    }
}
