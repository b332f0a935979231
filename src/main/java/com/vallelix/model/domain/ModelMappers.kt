package com.vallelix.model.domain

import com.vallelix.model.Group
import com.vallelix.model.HasUserStateProps
import com.vallelix.model.MenuResponse
import com.vallelix.model.Message
import com.vallelix.model.RecipientGroup
import com.vallelix.model.User
import com.vallelix.model.entities.MenuEntity
import com.vallelix.util.Logger
import java.net.URI
import java.net.URLEncoder

/**
 * Nullable display strings become empty strings. The parent is converted recursively, so a chain
 * of parents is mapped all the way up until parent is null.
 */
fun Group.toModel(): GroupModel =
    GroupModel(
        eid = eid,
        type = type,
        description = description ?: "",
        emblemThumbnailUrl = emblemThumbnailUrl ?: "",
        defaultEmblemThumbnailUrl = defaultEmblemThumbnailUrl ?: "",
        groupType = GroupType.values().find { it.type == groupType } ?: GroupType.UNKNOWN,
        parent = parent?.toModel(),
        hasExternalMembers = hasExternalMembers,
        headerBackgroundUrl = headerBackgroundUrl ?: "",
        isHidden = isHidden,
        name = name,
        numMembers = numMembers,
        endUserMetadata = endUserMetadata?.let {
            // The notificationsEnabled flag is exposed as isOptedIn; the metadata stays null when
            // the group has none.
            GroupModel.EndUserMetadata(
                permissions = it.permissions,
                role = it.role,
                isOptedIn = it.notificationsEnabled
            )
        }
    )

/**
 * Same mapping as Group.toModel for the smaller recipient shape, with no description, member count
 * or notification flag.
 */
fun RecipientGroup.toModel(): RecipientGroupModel =
    RecipientGroupModel(
        eid = eid,
        type = type,
        emblemThumbnailUrl = emblemThumbnailUrl ?: "",
        defaultEmblemThumbnailUrl = defaultEmblemThumbnailUrl ?: "",
        groupType = GroupType.values().find { it.type == groupType } ?: GroupType.UNKNOWN,
        parent = parent?.toModel(),
        name = name,
        endUserMetadata = endUserMetadata?.let {
            RecipientGroupModel.EndUserMetadata(
                permissions = it.permissions,
                role = it.role
            )
        }
    )

/**
 * A missing full name becomes an empty string, while first and family names stay nullable. A user
 * without meta gets NO_RESPONSE through fromLegacy.
 */
fun User.toModel(): UserModel =
    UserModel(
        eid = eid,
        name = UserModel.Name(
            fullName = fullName ?: "",
            firstName = name?.firstName,
            familyName = name?.familyName
        ),
        userState = mapUserState(this),
        avatarUrl = avatarThumbnailUrl,
        jobTitle = jobTitle,
        isExternal = isExternal,
        meta = UserModel.Meta(fromLegacy(meta?.rsvp)),
        trackingConsent = this.trackingBehaviour?.let {
            // The when covers all three tracking values; only a null trackingBehaviour falls
            // through to NOT_APPLICABLE.
            when (it) {
                User.TrackingBehaviour.UNKNOWN -> UserModel.TrackingConsent.UNKNOWN
                User.TrackingBehaviour.ACCEPTED -> UserModel.TrackingConsent.ACCEPTED
                User.TrackingBehaviour.DECLINED -> UserModel.TrackingConsent.DECLINED
            }
        } ?: UserModel.TrackingConsent.NOT_APPLICABLE,
        headerBackgroundUrl = headerBackgroundUrl
    )

/**
 * A state string that fromString recognises wins. Otherwise the deleted flag decides, and a null
 * isDeleted counts as not deleted, which gives ACTIVE.
 */
private fun mapUserState(hasUserStateProps: HasUserStateProps) =
    UserModel.UserState.fromString(hasUserStateProps.userState) ?: if (hasUserStateProps.isDeleted == true) {
        UserModel.UserState.DELETED
    } else {
        UserModel.UserState.ACTIVE
    }

fun fromLegacy(rsvp: Message.RsvpStatus?): HasEventModel.EventResponse = when (rsvp) {
    Message.RsvpStatus.YES -> HasEventModel.EventResponse.ATTEND
    Message.RsvpStatus.MAYBE -> HasEventModel.EventResponse.MAYBE
    Message.RsvpStatus.NO -> HasEventModel.EventResponse.NOT_ATTEND
    Message.RsvpStatus.UNSPECIFIED, null -> HasEventModel.EventResponse.NO_RESPONSE
}

fun Message.Recipient.toModel(): RecipientModel =
    RecipientModel(
        eid = eid,
        type = RecipientModel.Type.values().find { it.type == type } ?: RecipientModel.Type.UNKNOWN,
        name = name,
        parentGroupName = parent?.name,
        avatar = avatar,
        recipientState = mapUserState(this)
    )

fun List<Message>.toNewsModelList(): List<NewsModel> =
    map { message -> NewsModel.fromLegacyMessage(message) }

fun List<Message>.toEventModelList(): List<EventModel> =
    map { message -> EventModel.fromLegacyMessage(message) }

fun List<Message>.toTasksModelList(): List<TaskModel> =
    map { message -> TaskModel.fromLegacyMessage(message) }


/**
 * Entries that cannot be shown yield null and are removed by mapNotNull, so the result can be
 * shorter than menuItems.
 */
fun MenuResponse.toDomainModelList() : List<MenuItemModel> {
    return menuItems.mapNotNull { menuItem ->
        val icon = IconModel(
            name = menuItem.context.icon.name,
            unicode = menuItem.context.icon.unicode,
            url = menuItem.context.icon.url
        )

        when (menuItem.type) {
            MenuResponse.MenuItem.MenuType.FEATURE -> MenuItemModel.Feature(
                uri = URI("navigate", "vallelix.com", menuItem.context.uri.path, menuItem.context.uri.fragment),
                title = menuItem.context.title,
                icon = icon
            )
            MenuResponse.MenuItem.MenuType.APP -> {
                // An app entry cannot be opened without its eid, so it is logged and skipped.
                if (menuItem.context.eid == null) {
                    Logger.reportWarning("MENU", "ExternalApp provided without EID")
                    null
                } else {
                    MenuItemModel.App(
                        eid = menuItem.context.eid,
                        uri = URI("navigate", "vallelix.com", menuItem.context.uri.path, menuItem.context.uri.fragment),
                        title = menuItem.context.title,
                        icon = icon
                    )
                }
            }
            MenuResponse.MenuItem.MenuType.PAGE -> MenuItemModel.Page(
                uri = menuItem.context.uri,
                title = menuItem.context.title,
                icon = icon
            )
            MenuResponse.MenuItem.MenuType.LINK -> {
                val url =
                    if (menuItem.context.uri.scheme.isNullOrEmpty()) {
                        URI("https://" + menuItem.context.uri)
                    } else {
                        menuItem.context.uri
                    }

                // newTab decides between handing the URL out as an external link and wrapping it
                // in an in-app route.
                if (menuItem.context.newTab) {
                    MenuItemModel.ExternalLink(
                        uri = url,
                        title = menuItem.context.title,
                        icon = icon
                    )
                } else {
                    val encodedUrl = URLEncoder.encode(
                        url.toString(),
                        "UTF-8"
                    )

                    // The links route receives the target as redirect and the title as title, also
                    // form-encoded, so spaces become +.
                    MenuItemModel.InternalLink(
                        uri = URI("navigate://vallelix.com/links/?redirect=$encodedUrl&title=${URLEncoder.encode(menuItem.context.title, "UTF-8")}"),
                        title = menuItem.context.title,
                        icon = icon
                    )
                }
            }
            // Unsupported types are reported and dropped instead of failing the whole list.
            MenuResponse.MenuItem.MenuType.UNKNOWN -> {
                Logger.reportWarning("MENU", "Getting unsupported Menu type from network/menu endpoint")
                null
            }
        }

    }
}

/**
 * Restores items saved by toDatabaseModelList; stored URIs are used as they are, so routes are not
 * rebuilt or re-encoded here.
 */
fun List<MenuEntity>.toDomainModelList(): List<MenuItemModel> {
    return mapNotNull { menuItem ->
        val icon = IconModel(
            name = menuItem.icon.name,
            unicode = menuItem.icon.unicode,
            url = menuItem.icon.url
        )

        when (menuItem.type) {
            MenuEntity.MenuType.FEATURE -> MenuItemModel.Feature(
                uri = menuItem.uri,
                title = menuItem.title,
                icon = icon
            )
            // An APP row without appEid is skipped: return@mapNotNull null abandons this item's
            // constructor call and leaves the item out.
            MenuEntity.MenuType.APP -> MenuItemModel.App(
                eid = menuItem.appEid ?: return@mapNotNull null,
                uri = menuItem.uri,
                title = menuItem.title,
                icon = icon
            )
            MenuEntity.MenuType.PAGE ->  MenuItemModel.Page(
                uri = menuItem.uri,
                title = menuItem.title,
                icon = icon
            )
            MenuEntity.MenuType.INTERNAL_LINK ->  MenuItemModel.InternalLink(
                uri = menuItem.uri,
                title = menuItem.title,
                icon = icon
            )
            MenuEntity.MenuType.EXTERNAL_LINK ->  MenuItemModel.ExternalLink(
                uri = menuItem.uri,
                title = menuItem.title,
                icon = icon
            )
        }

    }
}

/**
 * Inverse of the entity mapping. The when has no else branch, so every MenuItemModel subtype must
 * be listed here.
 */
fun List<MenuItemModel>.toDatabaseModelList() = map { menuItem ->
    val type = when (menuItem) {
        is MenuItemModel.Feature -> MenuEntity.MenuType.FEATURE
        is MenuItemModel.App -> MenuEntity.MenuType.APP
        is MenuItemModel.Page -> MenuEntity.MenuType.PAGE
        is MenuItemModel.ExternalLink -> MenuEntity.MenuType.EXTERNAL_LINK
        is MenuItemModel.InternalLink -> MenuEntity.MenuType.INTERNAL_LINK
    }

    // Only App items carry an eid; every other type stores null, which the reverse mapping
    // ignores.
    val appEid = if (menuItem is MenuItemModel.App) menuItem.eid else null

    MenuEntity(
        uri = menuItem.uri,
        title = menuItem.title,
        icon = MenuEntity.MenuIcon(name = menuItem.icon.name, unicode = menuItem.icon.unicode, url = menuItem.icon.url),
        type = type,
        appEid = appEid
    )
}
