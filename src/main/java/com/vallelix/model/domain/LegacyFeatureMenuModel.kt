/*
 * Pairs a UI id with a menu item type; equality compares both.
 */
package com.vallelix.model.domain

import com.vallelix.storage.repository.menu.MenuRepository

internal data class LegacyFeatureMenuModel(
    val uiId: Int,
    val type: MenuRepository.MenuItems
) : IMenuModel
