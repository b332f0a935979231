/*
 * Builds a map from view id to menu UI item out of a mixed list of menu models. Legacy app and
 * feature entries keep their stored uiId, while each MenuItemModel is given an id from
 * UiUtils.generateViewId during the pass. Entries of any other type are dropped. Icons resolve in
 * a fixed priority: unicode, then name, then url, and otherwise no icon.
 */
package com.vallelix.ui.models.mappers

import javax.inject.Inject
import com.vallelix.model.domain.IMenuModel
import com.vallelix.model.domain.IconModel
import com.vallelix.model.domain.LegacyFeatureMenuModel
import com.vallelix.model.domain.LegacyMainMenuAppEntry
import com.vallelix.model.domain.MenuItemModel
import com.vallelix.storage.repository.menu.MenuRepository
import com.vallelix.ui.models.MenuItemUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.util.UiUtils
import nl.vallelix.socrates.R

class MoreMenuUiMappers @Inject constructor(
    private val stringProvider: StringProvider
) {
    /**
     * toMap keeps the last pair for a repeated key, so two entries with the same uiId leave only
     * the later one in the result.
     */
    fun mapToUiModel(menuList: List<IMenuModel>): Map<Int, MenuItemUiModel> =
        menuList.mapNotNull { menuEntry ->
            when (menuEntry) {
                is LegacyMainMenuAppEntry -> menuEntry.uiId to menuEntry.toLegacyExternalAppEntry()
                is LegacyFeatureMenuModel -> menuEntry.uiId to menuEntry.toLegacyFeatureEntry()
                is MenuItemModel -> {
                    // Unlike the legacy branches, this id is not taken from the model, so it is
                    // requested anew for each entry every time the list is mapped.
                    val uiId = UiUtils.generateViewId()
                    // Only the App subtype keeps its eid; every other MenuItemModel subtype
                    // becomes a plain entry without one.
                    val menuItem: MenuItemUiModel = when (menuEntry) {
                        is MenuItemModel.App ->
                            MenuItemUiModel.MenuItemAppEntry(
                                appEid = menuEntry.eid,
                                uri = menuEntry.uri,
                                title = menuEntry.title,
                                icon = menuEntry.icon.toMenuIconUiModel(),
                                uiId = uiId
                            )

                        else ->
                            MenuItemUiModel.MenuItemEntry(
                                uri = menuEntry.uri,
                                title = menuEntry.title,
                                icon = menuEntry.icon.toMenuIconUiModel(),
                                uiId = uiId
                            )
                    }
                    uiId to menuItem
                }
                else -> null
            }
        }.toMap()

    /**
     * This when has no else branch, so it compiles only if these six cases cover every value of
     * type. Each case pairs a string resource with a drawable and passes uiId through unchanged.
     */
    private fun LegacyFeatureMenuModel.toLegacyFeatureEntry(): MenuItemUiModel.LegacyFeatureEntry =
        when (type) {
            MenuRepository.MenuItems.FEATURED -> MenuItemUiModel.LegacyFeatureEntry(
                title = stringProvider.getStringById(R.string.MENU_ITEM_FEATURED),
                icon = MenuItemUiModel.MenuIcon.ResourceIcon(resourceId = R.drawable.ic_star_regular),
                uiId = uiId
            )

            MenuRepository.MenuItems.FILES -> MenuItemUiModel.LegacyFeatureEntry(
                title = stringProvider.getStringById(R.string.MENU_ITEM_FILES),
                icon = MenuItemUiModel.MenuIcon.ResourceIcon(resourceId = R.drawable.ic_file_alt_regular),
                uiId = uiId
            )

            MenuRepository.MenuItems.PEOPLE -> MenuItemUiModel.LegacyFeatureEntry(
                title = stringProvider.getStringById(R.string.MENU_ITEM_PERSONS),
                icon = MenuItemUiModel.MenuIcon.ResourceIcon(resourceId = R.drawable.ic_user_regular),
                uiId = uiId
            )

            MenuRepository.MenuItems.GROUPS -> MenuItemUiModel.LegacyFeatureEntry(
                title = stringProvider.getStringById(R.string.MENU_ITEM_GROUPS),
                icon = MenuItemUiModel.MenuIcon.ResourceIcon(resourceId = R.drawable.ic_users_regular),
                uiId = uiId
            )

            MenuRepository.MenuItems.EVENTS -> MenuItemUiModel.LegacyFeatureEntry(
                title = stringProvider.getStringById(R.string.MENU_ITEM_EVENTS),
                icon = MenuItemUiModel.MenuIcon.ResourceIcon(resourceId = R.drawable.ic_calendar_alt_regular),
                uiId = uiId
            )

            MenuRepository.MenuItems.ORGANIZATION -> MenuItemUiModel.LegacyFeatureEntry(
                title = stringProvider.getStringById(R.string.MENU_ITEM_ORGANIZATION),
                icon = MenuItemUiModel.MenuIcon.ResourceIcon(resourceId = R.drawable.ic_building_regular),
                uiId = uiId
            )
        }

    /**
     * A null icon gives NoIcon, but any non-null value becomes a UnicodeIcon, including an empty
     * string, which toMenuIconUiModel would treat as missing.
     */
    private fun LegacyMainMenuAppEntry.toLegacyExternalAppEntry(): MenuItemUiModel.LegacyExternalAppEntry =
        MenuItemUiModel.LegacyExternalAppEntry(
            title = name,
            icon = icon?.let { MenuItemUiModel.MenuIcon.UnicodeIcon(unicode = it) } ?: MenuItemUiModel.MenuIcon.NoIcon,
            uiId = uiId,
            appEntry = appEntry
        )
}

/**
 * The first non-empty field wins. An icon with both unicode and url set becomes a UnicodeIcon, and
 * one with an empty name and url "x" becomes a UrlIcon.
 */
private fun IconModel.toMenuIconUiModel(): MenuItemUiModel.MenuIcon = when {
    !unicode.isNullOrEmpty() -> MenuItemUiModel.MenuIcon.UnicodeIcon(unicode)
    !name.isNullOrEmpty() -> MenuItemUiModel.MenuIcon.FontAwesomeIcon(name)
    !url.isNullOrEmpty() -> MenuItemUiModel.MenuIcon.UrlIcon(url)
    else -> MenuItemUiModel.MenuIcon.NoIcon
}
