/*
 * Turns search results and hit counts into the UI models of the global search screen: one row per
 * result, a title and a "show all" row per section, and filter pills. Each public mapper branches
 * on the search kind and takes its text from Android string resources, from StringProvider for
 * timestamps, or from CommonMappers for message bodies. Section titles and per-type pills both get
 * their text from mapTitleText, so a header and its pill always match. For the business unit and
 * department kinds, the labels come from the GenericGroup values the caller passes in, so one kind
 * can be labelled as a store, team, region and so on. The class keeps no mutable state beyond its
 * injected collaborators, so the methods can be called in any order.
 */
package com.vallelix.ui.globalsearch

import android.content.Context
import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.LocalizedGroupType
import com.vallelix.ui.models.mappers.CommonMappers
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.model.FilterModel
import com.vallelix.usecase.model.GenericGroup
import com.vallelix.usecase.model.SearchBusinessUnitModel
import com.vallelix.usecase.model.SearchCommentModel
import com.vallelix.usecase.model.SearchConversationModel
import com.vallelix.usecase.model.SearchDepartmentModel
import com.vallelix.usecase.model.SearchDocumentModel
import com.vallelix.usecase.model.SearchEventModel
import com.vallelix.usecase.model.SearchGroupModel
import com.vallelix.usecase.model.SearchImageModel
import com.vallelix.usecase.model.SearchItemType
import com.vallelix.usecase.model.SearchModelData
import com.vallelix.usecase.model.SearchNewsModel
import com.vallelix.usecase.model.SearchPollModel
import com.vallelix.usecase.model.SearchUpdateModel
import com.vallelix.usecase.model.SearchUserModel
import com.vallelix.usecase.model.SearchVideoModel
import javax.inject.Inject
import nl.vallelix.socrates.R

/**
 * Context serves both plain strings and plurals. CommonMappers supplies timestamps and bodies for
 * message-like results. StringProvider turns those timestamps into display text.
 */
class GlobalSearchUiMapper @Inject constructor(private val context: Context,private val commonMappers: CommonMappers, private val stringProvider: StringProvider) {
    /**
     * Builds one list row. Message-like results (update, poll, comment, conversation, news) get a
     * timestamp from commonMappers.timestamp formatted by getMessageTimestamp, plus only the
     * displayText of commonMappers.body. Documents, events, images and videos use their
     * createdDate instead and have no body. Group-like results show a member count.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun mapToSearchItemUiModel(searchModelData: SearchModelData): SearchItemUiModel {
        // This when is an expression with no else, so it must cover every subtype of
        // SearchModelData. Adding a subtype will not compile until a branch for it is added here.
        return when (searchModelData) {
            is SearchUserModel -> {
                // A null fullName or jobTitle becomes "". A null or empty avatar falls back to the
                // local placeholder drawable.
                SearchItemUiModel(
                    targetEid = searchModelData.eid,
                    type = SearchItemUiModel.SearchItemType.USER,
                    title = searchModelData.fullName.orEmpty(),
                    subtitle = searchModelData.jobTitle.orEmpty(),
                    image = replaceWithPlaceHolderIfEmpty(searchModelData.avatarUrl)
                )
            }
            is SearchUpdateModel -> {
                // Every body in this method is built with the same arguments, false and 200. That
                // keeps the excerpts of the different message kinds consistent.
                SearchItemUiModel(
                    targetEid = searchModelData.eid,
                    type = SearchItemUiModel.SearchItemType.UPDATE,
                    title = searchModelData.authorName,
                    subtitle = stringProvider.getMessageTimestamp(commonMappers.timestamp(searchModelData)),
                    image = replaceWithPlaceHolderIfEmpty(searchModelData.authorAvatar),
                    body = commonMappers.body(searchModelData, false, 200).displayText
                )

            }
            is SearchPollModel -> {
                // Polls are mapped exactly like updates, apart from the row type.
                SearchItemUiModel(
                    targetEid = searchModelData.eid,
                    type = SearchItemUiModel.SearchItemType.POLL,
                    title = searchModelData.authorName,
                    subtitle = stringProvider.getMessageTimestamp(commonMappers.timestamp(searchModelData)),
                    image = replaceWithPlaceHolderIfEmpty(searchModelData.authorAvatar),
                    body = commonMappers.body(searchModelData, false, 200).displayText
                )
            }
            is SearchCommentModel -> {
                // targetEid is the parent's eid, not the comment's own, and parentType is set only
                // in this branch. The row therefore identifies the message the comment belongs to.
                SearchItemUiModel(
                    targetEid = searchModelData.parentEid,
                    parentType = searchModelData.parentMessageType,
                    type = SearchItemUiModel.SearchItemType.COMMENT,
                    title = searchModelData.authorName,
                    subtitle = stringProvider.getMessageTimestamp(commonMappers.timestamp(searchModelData)),
                    image = replaceWithPlaceHolderIfEmpty(searchModelData.authorAvatar),
                    body = commonMappers.body(searchModelData, false, 200).displayText
                )
            }
            is SearchConversationModel -> {
                // The target is the conversation's eid, and the row type is PRIVATE_MESSAGE rather
                // than a conversation type.
                SearchItemUiModel(
                    targetEid = searchModelData.conversationEid,
                    type = SearchItemUiModel.SearchItemType.PRIVATE_MESSAGE,
                    title = searchModelData.authorName,
                    subtitle = stringProvider.getMessageTimestamp(commonMappers.timestamp(searchModelData)),
                    image = replaceWithPlaceHolderIfEmpty(searchModelData.authorAvatar),
                    body = commonMappers.body(searchModelData, false, 200).displayText
                )
            }
            is SearchNewsModel -> {
                // The title comes from the news item, not its author, and the image is always the
                // fixed news icon, never an avatar.
                SearchItemUiModel(
                    targetEid = searchModelData.eid,
                    type = SearchItemUiModel.SearchItemType.NEWS,
                    title = searchModelData.title,
                    subtitle = stringProvider.getMessageTimestamp(commonMappers.timestamp(searchModelData)),
                    image = SearchItemUiModel.ImageSource.Local(R.drawable.ic_news_rounded),
                    body = commonMappers.body(searchModelData, false, 200).displayText
                )
            }
            is SearchDocumentModel -> {
                // There is no body here, and the subtitle formats createdDate.time directly
                // instead of going through commonMappers.timestamp.
                SearchItemUiModel(
                    targetEid = searchModelData.eid,
                    type = SearchItemUiModel.SearchItemType.DOCUMENT,
                    title = searchModelData.filename,
                    subtitle = stringProvider.getMessageTimestamp(searchModelData.createdDate.time),
                    image = SearchItemUiModel.ImageSource.Local(R.drawable.ic_files_rounded)
                )
            }
            is SearchEventModel -> {
                // Events follow the document pattern, with their own fixed icon.
                SearchItemUiModel(
                    targetEid = searchModelData.eid,
                    type = SearchItemUiModel.SearchItemType.EVENT,
                    title = searchModelData.title,
                    subtitle = stringProvider.getMessageTimestamp(searchModelData.createdDate.time),
                    image = SearchItemUiModel.ImageSource.Local(R.drawable.event_reminder_icon)
                )
            }
            is SearchImageModel -> {
                // Images use their name as the title and a fixed collections icon, not the image
                // itself.
                SearchItemUiModel(
                    targetEid = searchModelData.eid,
                    type = SearchItemUiModel.SearchItemType.IMAGE,
                    title = searchModelData.name,
                    subtitle = stringProvider.getMessageTimestamp(searchModelData.createdDate.time),
                    image = SearchItemUiModel.ImageSource.Local(R.drawable.ic_collections_rounded)
                )
            }
            is SearchVideoModel -> {
                // Videos follow the image pattern, with a video icon.
                SearchItemUiModel(
                    targetEid = searchModelData.eid,
                    type = SearchItemUiModel.SearchItemType.VIDEO,
                    title = searchModelData.name,
                    subtitle = stringProvider.getMessageTimestamp(searchModelData.createdDate.time),
                    image = SearchItemUiModel.ImageSource.Local(R.drawable.ic_video_rounded)
                )
            }
            is SearchGroupModel -> {
                // numberOfMembers is passed twice. The first use selects the plural form and the
                // second fills the format argument; for example, 1 picks the singular form and 5
                // the plural form in English. The imageUrl goes straight into ImageSource.Api,
                // without the empty check used for avatars.
                SearchItemUiModel(
                    targetEid = searchModelData.eid,
                    type = SearchItemUiModel.SearchItemType.GROUP,
                    title = searchModelData.name,
                    subtitle = context.resources.getQuantityString(
                        R.plurals.GROUP_SEARCH_CELL_SUBTITLE_TEXT,
                        searchModelData.numberOfMembers,
                        searchModelData.numberOfMembers
                    ),
                    image = SearchItemUiModel.ImageSource.Api(searchModelData.imageUrl)
                )
            }
            is SearchBusinessUnitModel -> {
                // Business units use the same plural resource as groups, so their subtitles read
                // the same way.
                SearchItemUiModel(
                    targetEid = searchModelData.eid,
                    type = SearchItemUiModel.SearchItemType.BUSINESS_UNIT,
                    title = searchModelData.name,
                    subtitle = context.resources.getQuantityString(
                        R.plurals.GROUP_SEARCH_CELL_SUBTITLE_TEXT,
                        searchModelData.numberOfMembers,
                        searchModelData.numberOfMembers
                    ),
                    image = SearchItemUiModel.ImageSource.Api(searchModelData.imageUrl)
                )
            }
            is SearchDepartmentModel -> {
                // Departments repeat the group subtitle and image handling.
                SearchItemUiModel(
                    targetEid = searchModelData.eid,
                    type = SearchItemUiModel.SearchItemType.DEPARTMENT,
                    title = searchModelData.name,
                    subtitle = context.resources.getQuantityString(
                        R.plurals.GROUP_SEARCH_CELL_SUBTITLE_TEXT,
                        searchModelData.numberOfMembers,
                        searchModelData.numberOfMembers
                    ),
                    image = SearchItemUiModel.ImageSource.Api(searchModelData.imageUrl)
                )
            }
        }
    }

    /**
     * The header text comes from mapTitleText and the type from mapSearchItemType. For UNKNOWN the
     * text is "" but a header model is still returned.
     */
    fun mapToTitleSectionUiModel(searchItemType: SearchItemType, count: Int, localizedBusinessUnit: GenericGroup, localizedDepartment: GenericGroup): SearchTitleSectionUiModel =
        SearchTitleSectionUiModel(
            text = mapTitleText(searchItemType, count, localizedBusinessUnit, localizedDepartment),
            type = mapSearchItemType(searchItemType)
        )

    /**
     * Returns null only for UNKNOWN. The mapping in mapSearchItemType shows that UNKNOWN is the
     * one SearchItemType constant with no branch here, so it is the only value the else can catch.
     * Every other branch formats count into its own load-more string.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun mapToShowAllSectionUiModel(searchItemType: SearchItemType, count: Int, localizedBusinessUnit: GenericGroup, localizedDepartment: GenericGroup): SearchShowAllSectionUiModel? {
        return when (searchItemType) {
            // Each non-group branch pairs one load-more resource with count. The type is always
            // derived through mapSearchItemType, so it matches the type used by the section title.
            SearchItemType.USER -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_USER_LOAD_MORE, count),
                type = mapSearchItemType(searchItemType)
            )
            SearchItemType.UPDATE -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_UPDATE_LOAD_MORE, count),
                type = mapSearchItemType(searchItemType)
            )
            SearchItemType.POLL -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_POLL_LOAD_MORE, count),
                type = mapSearchItemType(searchItemType)
            )
            SearchItemType.COMMENT -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_COMMENT_LOAD_MORE, count),
                type = mapSearchItemType(searchItemType)
            )
            SearchItemType.PRIVATE_MESSAGE -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_PRIVATE_MESSAGE_LOAD_MORE, count),
                type = mapSearchItemType(searchItemType)
            )
            SearchItemType.NEWS -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_NEWS_LOAD_MORE, count),
                type = mapSearchItemType(searchItemType)
            )
            SearchItemType.DOCUMENT -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_FILE_LOAD_MORE, count),
                type = mapSearchItemType(searchItemType)
            )
            SearchItemType.EVENT -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_EVENT_LOAD_MORE, count),
                type = mapSearchItemType(searchItemType)
            )
            SearchItemType.IMAGE -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_IMAGE_LOAD_MORE, count),
                type = mapSearchItemType(searchItemType)
            )
            SearchItemType.VIDEO -> SearchShowAllSectionUiModel(
                title = context.getString(R.string.SEARCH_VIDEO_LOAD_MORE, count),
                type = mapSearchItemType(searchItemType)
            )
            // A Basic group is built on the spot, so plain groups always get the generic group
            // load-more text, whatever localization the caller passed.
            SearchItemType.GROUP -> SearchShowAllSectionUiModel(
                title = mapGroupShowAllSection(GenericGroup.Basic(GroupType.BASIC), count),
                type = mapSearchItemType(searchItemType)
            )
            // The label depends on the localized group. For example, if localizedBusinessUnit is
            // Organizational with REGION, the text uses the region load-more string.
            SearchItemType.BUSINESS_UNIT -> SearchShowAllSectionUiModel(
                title = mapGroupShowAllSection(localizedBusinessUnit, count),
                type = mapSearchItemType(searchItemType)
            )
            // Departments are localized the same way, through localizedDepartment.
            SearchItemType.DEPARTMENT -> SearchShowAllSectionUiModel(
                title = mapGroupShowAllSection(localizedDepartment, count),
                type = mapSearchItemType(searchItemType)
            )
            else -> null
        }
    }

    /**
     * This is a single resource lookup with no arguments.
     */
    fun getDownloadStartedString(): String {
        return context.getString(R.string.DOWNLOAD_STARTED)
    }

    /**
     * Pill text always includes the hit count. Only the All pill has a null type; per-type pills
     * carry the mapped type.
     */
    @Suppress("CyclomaticComplexMethod")
    fun mapToFilterPill(filterModel: FilterModel, localizedBusinessUnit: GenericGroup, localizedDepartment: GenericGroup): FilterPillUiModel {
        return when (filterModel) {
            is FilterModel.AllFilterModel -> {
                // numberOfHits here is the total for the All pill, formatted into its own
                // resource.
                FilterPillUiModel(
                    text = context.getString(R.string.SEARCH_FILTER_ALL, filterModel.numberOfHits),
                    type = null
                )
            }
            is FilterModel.SearchFilterModel -> {
                // The same mapTitleText call as the section headers is used, so a pill and its
                // section read identically for the same count.
                FilterPillUiModel(
                    text = mapTitleText(filterModel.type, filterModel.numberOfHits, localizedBusinessUnit, localizedDepartment),
                    type = mapSearchItemType(filterModel.type)
                )
            }
        }
    }

    /**
     * This is a one-to-one translation from the use-case enum to the UI enum. Because there is no
     * else, adding a constant to SearchItemType fails compilation until it is mapped here.
     */
    fun mapSearchItemType(searchItemType: SearchItemType): SearchItemUiModel.SearchItemType {
        return when (searchItemType) {
            SearchItemType.USER -> SearchItemUiModel.SearchItemType.USER
            SearchItemType.UPDATE -> SearchItemUiModel.SearchItemType.UPDATE
            SearchItemType.POLL -> SearchItemUiModel.SearchItemType.POLL
            SearchItemType.COMMENT -> SearchItemUiModel.SearchItemType.COMMENT
            SearchItemType.PRIVATE_MESSAGE -> SearchItemUiModel.SearchItemType.PRIVATE_MESSAGE
            SearchItemType.NEWS -> SearchItemUiModel.SearchItemType.NEWS
            SearchItemType.DOCUMENT -> SearchItemUiModel.SearchItemType.DOCUMENT
            SearchItemType.EVENT -> SearchItemUiModel.SearchItemType.EVENT
            SearchItemType.IMAGE -> SearchItemUiModel.SearchItemType.IMAGE
            SearchItemType.VIDEO -> SearchItemUiModel.SearchItemType.VIDEO
            SearchItemType.GROUP -> SearchItemUiModel.SearchItemType.GROUP
            SearchItemType.BUSINESS_UNIT -> SearchItemUiModel.SearchItemType.BUSINESS_UNIT
            SearchItemType.DEPARTMENT -> SearchItemUiModel.SearchItemType.DEPARTMENT
            SearchItemType.UNKNOWN -> SearchItemUiModel.SearchItemType.UNKNOWN
        }
    }

    /**
     * Basic groups get the generic group title. Organizational groups choose one of eight titles
     * by localizedGroupType. For example, STORE with a count of 3 formats SEARCH_store_SECTION
     * with 3. The inner when has no else, so it must cover every LocalizedGroupType.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun mapGroupTitleSection(group: GenericGroup, count: Int): String =
        when (group) {
            is GenericGroup.Basic -> context.getString(R.string.SEARCH_GROUP_SECTION, count)
            is GenericGroup.Organizational -> when (group.localizedGroupType) {
                LocalizedGroupType.BUSINESS_UNIT -> context.getString(R.string.SEARCH_business_unit_SECTION, count)
                LocalizedGroupType.DIVISION -> context.getString(R.string.SEARCH_division_SECTION, count)
                LocalizedGroupType.DEPARTMENT -> context.getString(R.string.SEARCH_department_SECTION, count)
                LocalizedGroupType.LOCAL_DEPARTMENT -> context.getString(R.string.SEARCH_local_department_SECTION, count)
                LocalizedGroupType.LOCATION -> context.getString(R.string.SEARCH_location_SECTION, count)
                LocalizedGroupType.STORE -> context.getString(R.string.SEARCH_store_SECTION, count)
                LocalizedGroupType.TEAM -> context.getString(R.string.SEARCH_team_SECTION, count)
                LocalizedGroupType.REGION -> context.getString(R.string.SEARCH_region_SECTION, count)
            }
        }

    /**
     * This mirrors mapGroupTitleSection but uses load-more strings. Both functions must gain a
     * branch whenever LocalizedGroupType grows.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun mapGroupShowAllSection(group: GenericGroup, count: Int): String =
        when (group) {
            is GenericGroup.Basic -> context.getString(R.string.SEARCH_GROUP_LOAD_MORE, count)
            is GenericGroup.Organizational -> when (group.localizedGroupType) {
                LocalizedGroupType.BUSINESS_UNIT -> context.getString(R.string.SEARCH_business_unit_LOAD_MORE, count)
                LocalizedGroupType.DIVISION -> context.getString(R.string.SEARCH_division_LOAD_MORE, count)
                LocalizedGroupType.DEPARTMENT -> context.getString(R.string.SEARCH_department_LOAD_MORE, count)
                LocalizedGroupType.LOCAL_DEPARTMENT -> context.getString(R.string.SEARCH_local_department_LOAD_MORE, count)
                LocalizedGroupType.LOCATION -> context.getString(R.string.SEARCH_location_LOAD_MORE, count)
                LocalizedGroupType.STORE -> context.getString(R.string.SEARCH_store_LOAD_MORE, count)
                LocalizedGroupType.TEAM -> context.getString(R.string.SEARCH_team_LOAD_MORE, count)
                LocalizedGroupType.REGION -> context.getString(R.string.SEARCH_region_LOAD_MORE, count)
            }
        }

    /**
     * isNullOrEmpty smart-casts url to non-null in the else branch. A whitespace-only string is
     * not empty, so it still goes to ImageSource.Api.
     */
    private fun replaceWithPlaceHolderIfEmpty(url: String?): SearchItemUiModel.ImageSource {
        return when {
            url.isNullOrEmpty() -> SearchItemUiModel.ImageSource.Local(R.drawable.icons_user_avatar_placeholder)
            else -> SearchItemUiModel.ImageSource.Api(url)
        }
    }

    /**
     * Shared by section titles and filter pills. Every non-group kind formats count into a fixed
     * resource. The three group kinds go through mapGroupTitleSection, and UNKNOWN yields an empty
     * string.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun mapTitleText(type: SearchItemType, count: Int, localizedBusinessUnit: GenericGroup, localizedDepartment: GenericGroup): String {
        return when (type) {
            SearchItemType.USER -> context.getString(R.string.SEARCH_USER_SECTION, count)
            SearchItemType.UPDATE -> context.getString(R.string.SEARCH_UPDATE_SECTION, count)
            SearchItemType.POLL -> context.getString(R.string.SEARCH_POLL_SECTION, count)
            SearchItemType.COMMENT -> context.getString(R.string.SEARCH_COMMENT_SECTION, count)
            // Unlike its neighbours, PRIVATE_MESSAGE uses a resource key without the _SECTION
            // suffix.
            SearchItemType.PRIVATE_MESSAGE -> context.getString(R.string.SEARCH_USER_PRIVATE_MESSAGE, count)
            SearchItemType.NEWS -> context.getString(R.string.SEARCH_NEWS_SECTION, count)
            SearchItemType.DOCUMENT -> context.getString(R.string.SEARCH_FILE_SECTION, count)
            SearchItemType.EVENT -> context.getString(R.string.SEARCH_EVENT_SECTION, count)
            SearchItemType.IMAGE -> context.getString(R.string.SEARCH_IMAGE_SECTION, count)
            SearchItemType.VIDEO -> context.getString(R.string.SEARCH_VIDEO_SECTION, count)
            // GROUP wraps GroupType.BASIC in a Basic group, so it always takes the Basic branch of
            // mapGroupTitleSection.
            SearchItemType.GROUP -> mapGroupTitleSection(GenericGroup.Basic(GroupType.BASIC), count)
            // The header text follows whatever localized type the caller resolved for business
            // units.
            SearchItemType.BUSINESS_UNIT -> mapGroupTitleSection(localizedBusinessUnit, count)
            // Departments are localized through localizedDepartment in the same way.
            SearchItemType.DEPARTMENT -> mapGroupTitleSection(localizedDepartment, count)
            // An empty title lets callers still build a header for UNKNOWN without a resource
            // lookup.
            SearchItemType.UNKNOWN -> ""
        }
    }
}
