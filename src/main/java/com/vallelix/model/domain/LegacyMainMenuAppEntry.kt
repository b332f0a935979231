/*
 * A menu entry that joins a display name, an optional icon and a UI id to its AppEntry.
 */
package com.vallelix.model.domain

import com.vallelix.model.AppEntry

data class LegacyMainMenuAppEntry(
    val name: String,
    val icon: String? = null,
    val uiId: Int,
    val appEntry: AppEntry
) : IMenuModel
