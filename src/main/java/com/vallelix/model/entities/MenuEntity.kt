/*
 * Immutable description of one menu entry: target URI, title, an icon given by url, unicode or
 * name, a category, and an optional app eid.
 */
package com.vallelix.model.entities

import java.net.URI

data class MenuEntity(
    val appEid: String?,
    val uri: URI,
    val title: String,
    val icon: MenuIcon,
    val type: MenuType
) {
    data class MenuIcon(
        val url: String? = null,
        val unicode: String? = null,
        val name: String? = null
    )

    enum class MenuType {
        FEATURE,
        APP,
        PAGE,
        INTERNAL_LINK,
        EXTERNAL_LINK
    }
}
