/*
 * Turns a search response into a SearchModel for one requested result type, pairing that type's
 * embedded list with that type's hit count from the response meta. Message-based types go through
 * each model's fromLegacyMessage, and conversations go through fromConversationResponse. Users,
 * groups, business units and departments go through the private toSearchModelData extensions at
 * the end. Only the list that matches the type is read, and the other embedded lists are ignored.
 */
package com.vallelix.usecase.search

import com.vallelix.api.models.ConversationResponse
import com.vallelix.api.models.SearchBusinessUnitResponse
import com.vallelix.api.models.SearchDepartmentResponse
import com.vallelix.api.models.SearchGroupResponse
import com.vallelix.api.models.SearchResponse
import com.vallelix.api.models.SearchUserResponse
import com.vallelix.model.Message
import com.vallelix.usecase.model.SearchBusinessUnitModel
import com.vallelix.usecase.model.SearchCommentModel
import com.vallelix.usecase.model.SearchConversationModel
import com.vallelix.usecase.model.SearchDepartmentModel
import com.vallelix.usecase.model.SearchDocumentModel
import com.vallelix.usecase.model.SearchEventModel
import com.vallelix.usecase.model.SearchGroupModel
import com.vallelix.usecase.model.SearchImageModel
import com.vallelix.usecase.model.SearchItemType
import com.vallelix.usecase.model.SearchModel
import com.vallelix.usecase.model.SearchNewsModel
import com.vallelix.usecase.model.SearchPollModel
import com.vallelix.usecase.model.SearchUpdateModel
import com.vallelix.usecase.model.SearchUserModel
import com.vallelix.usecase.model.SearchVideoModel
import javax.inject.Inject

class GlobalSearchMapper @Inject constructor() {
    /**
     * The when is an expression over SearchItemType with no else branch, so adding a value to that
     * enum will not compile until a branch is added here. Each branch reads the list and the count
     * for the same type, which keeps them aligned. The hit count is passed through as given and is
     * not checked against the list length, which covers only the page returned.
     */
    @Suppress("LongMethod")
    fun mapToSearchModelByType(
        type: SearchItemType,
        numberOfHits: SearchResponse.Meta.NumberOfHits,
        embedded: SearchResponse.Embedded
    ): SearchModel? =
        when (type) {
            // Users are copied field by field, and the thumbnail avatar serves as the avatar URL.
            SearchItemType.USER -> SearchModel(
                results = embedded.users.map { userResponse ->
                    userResponse.toSearchModelData()
                },
                numberOfHits = numberOfHits.users,
                searchItemType = type
            )

            // Updates, polls, comments, news, documents, events, images and videos all follow the
            // same pattern. The embedded message list is mapped one to one by the model's
            // fromLegacyMessage, and the count comes from the matching hit field.
            SearchItemType.UPDATE -> SearchModel(
                results = embedded.updates.map(SearchUpdateModel::fromLegacyMessage),
                numberOfHits = numberOfHits.updates,
                searchItemType = type
            )

            SearchItemType.POLL -> SearchModel(
                results = embedded.polls.map(SearchPollModel::fromLegacyMessage),
                numberOfHits = numberOfHits.polls,
                searchItemType = type
            )

            SearchItemType.COMMENT -> SearchModel(
                results = embedded.comments.map(SearchCommentModel::fromLegacyMessage),
                numberOfHits = numberOfHits.comments,
                searchItemType = type
            )

            SearchItemType.NEWS -> SearchModel(
                results = embedded.news.map(SearchNewsModel::fromLegacyMessage),
                numberOfHits = numberOfHits.news,
                searchItemType = type
            )

            // Here the total and the list count different things, so numberOfHits need not
            // match the number of conversations.
            SearchItemType.PRIVATE_MESSAGE -> SearchModel(
                // the `hits` meta object counts private messages, while the results are conversations
                numberOfHits = numberOfHits.privateMessages,
                results = embedded.conversations.map { conversationResponse ->
                    SearchConversationModel.fromConversationResponse(conversationResponse)
                },
                searchItemType = type
            )

            SearchItemType.DOCUMENT -> SearchModel(
                results = embedded.documents.map(SearchDocumentModel::fromLegacyMessage),
                numberOfHits = numberOfHits.documents,
                searchItemType = type
            )

            SearchItemType.EVENT -> SearchModel(
                results = embedded.events.map(SearchEventModel::fromLegacyMessage),
                numberOfHits = numberOfHits.events,
                searchItemType = type
            )

            SearchItemType.IMAGE -> SearchModel(
                results = embedded.images.map(SearchImageModel::fromLegacyMessage),
                numberOfHits = numberOfHits.images,
                searchItemType = type
            )

            SearchItemType.VIDEO -> SearchModel(
                results = embedded.videos.map(SearchVideoModel::fromLegacyMessage),
                numberOfHits = numberOfHits.videos,
                searchItemType = type
            )

            SearchItemType.GROUP -> SearchModel(
                results = embedded.groups.map { groupResponse ->
                    groupResponse.toSearchModelData()
                },
                numberOfHits = numberOfHits.groups,
                searchItemType = type
            )

            SearchItemType.BUSINESS_UNIT -> SearchModel(
                results = embedded.businessUnits.map { businessUnitResponse ->
                    businessUnitResponse.toSearchModelData()
                },
                numberOfHits = numberOfHits.businessUnits,
                searchItemType = type
            )

            SearchItemType.DEPARTMENT -> SearchModel(
                results = embedded.departments.map { departmentResponse ->
                    departmentResponse.toSearchModelData()
                },
                numberOfHits = numberOfHits.departments,
                searchItemType = type
            )

            // UNKNOWN produces no model, so callers receive null rather than an empty result.
            SearchItemType.UNKNOWN -> null
        }

    private fun SearchUserResponse.toSearchModelData(): SearchUserModel =
        SearchUserModel(
            eid = eid,
            fullName = fullName,
            jobTitle = jobTitle,
            avatarUrl = avatarThumbnailUrl,
        )

    /**
     * A null emblem thumbnail becomes an empty string, so imageUrl is never null. numMembers is
     * carried over as numberOfMembers.
     */
    private fun SearchGroupResponse.toSearchModelData(): SearchGroupModel =
        SearchGroupModel(
            eid = eid,
            name = name,
            numberOfMembers = numMembers,
            imageUrl = emblemThumbnailUrl.orEmpty(),
        )

    /**
     * Business units have exactly the same shape as groups, with the same empty-string default for
     * a missing emblem.
     */
    private fun SearchBusinessUnitResponse.toSearchModelData(): SearchBusinessUnitModel =
        SearchBusinessUnitModel(
            eid = eid,
            name = name,
            numberOfMembers = numMembers,
            imageUrl = emblemThumbnailUrl.orEmpty(),
        )

    /**
     * Departments use the same shape and defaults as groups and business units.
     */
    private fun SearchDepartmentResponse.toSearchModelData(): SearchDepartmentModel =
        SearchDepartmentModel(
            eid = eid,
            name = name,
            numberOfMembers = numMembers,
            imageUrl = emblemThumbnailUrl.orEmpty(),
        )
}
