package com.vallelix.usecase

import com.vallelix.model.Group
import com.vallelix.model.GroupsCollection
import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.toModel
import io.reactivex.rxjava3.functions.Function

/** One page of groups; hasMore when the page came back full. */
data class GroupMetaModel(val groups: List<GroupModel>, val meta: GroupsCollection.Meta?, val hasMore: Boolean) {
    constructor(groups: List<GroupModel>, hasMore: Boolean) : this(groups, null, hasMore)
}

/** Maps a page of count requested groups the way GetGroupsUseCaseRx does. */
class GroupsMetaMapper(private val count: Int) : Function<List<Group>, GroupMetaModel> {
    override fun apply(groups: List<Group>) = GroupMetaModel(groups.map { it.toModel() }, groups.size == count)
}
