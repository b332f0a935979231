/*
 * Defines sealed menu entries that share a URI, title and icon, with App adding an eid.
 */
package com.vallelix.model.domain

import java.net.URI

/**
 * Subclasses override these open properties and pass the same values up, and a when over the
 * sealed subtypes needs no else.
 */
sealed class MenuItemModel(
    open val uri: URI,
    open val title: String,
    open val icon: IconModel
) : IMenuModel {
    data class Feature(
        override val uri: URI,
        override val title: String,
        override val icon: IconModel
    ) : MenuItemModel(uri, title, icon)

    /**
     * Equality here also compares eid, so apps that differ only by eid are not equal.
     */
    data class App(
        val eid: String,
        override val uri: URI,
        override val title: String,
        override val icon: IconModel
    ) : MenuItemModel(uri, title, icon)

    data class InternalLink(
        override val uri: URI,
        override val title: String,
        override val icon: IconModel
    ) : MenuItemModel(uri, title, icon)

    data class ExternalLink(
        override val uri: URI,
        override val title: String,
        override val icon: IconModel
    ) : MenuItemModel(uri, title, icon)

    data class Page(
        override val uri: URI,
        override val title: String,
        override val icon: IconModel
    ) : MenuItemModel(uri, title, icon)
}
