package com.vallelix.controller.recipient

import com.vallelix.model.GroupType
import com.vallelix.model.RecipientGroup
import com.vallelix.model.domain.MessageModel
import com.vallelix.usecase.IconStringProvider

/** One row of the recipient picker: the network, a category of groups, or a group. */
@Suppress("UNUSED_PARAMETER")
class RecipientViewHolder(
    val type: Type,
    group: RecipientGroup?,
    messageType: MessageModel.Type,
    groupTypes: List<GroupType>?,
    stringProvider: RecipientsStringProvider,
    iconStringProvider: IconStringProvider,
) {
    /** The network row gets the network eid from the picker. */
    var recipientEid: String? = group?.eid
    val name: String? = when (type) {
        Type.NETWORK -> stringProvider.networkName
        Type.BUSINESS_UNITS_PARENT, Type.DEPARTMENTS_PARENT, Type.GROUPS_PARENT ->
            stringProvider.getGroupTypeHeader(type.groupTypeId, groupTypes.orEmpty())
        else -> group?.name
    }
    val parentName: String? = group?.parent?.name
    val iconUrl: String? = group?.emblemThumbnailUrl ?: group?.defaultEmblemThumbnailUrl
    val iconText: String = when (type) {
        Type.NETWORK -> iconStringProvider.globe
        Type.BUSINESS_UNITS_PARENT, Type.BUSINESS_UNIT, Type.BUSINESS_UNIT_WITH_CHILDREN -> iconStringProvider.building
        Type.DEPARTMENTS_PARENT, Type.DEPARTMENT -> iconStringProvider.sitemap
        else -> iconStringProvider.users
    }

    /** Ordinals travel in intents; NONE must stay first (a missing extra reads 0). recipientType: the recipient's type string. */
    enum class Type(val groupTypeId: String?, val recipientType: String) {
        NONE(null, GROUP_RECIPIENT),
        NETWORK(null, "network"),
        BUSINESS_UNITS_PARENT("business_unit", GROUP_RECIPIENT),
        DEPARTMENTS_PARENT("department", GROUP_RECIPIENT),
        GROUPS_PARENT("group", GROUP_RECIPIENT),
        BUSINESS_UNIT("business_unit", GROUP_RECIPIENT),
        BUSINESS_UNIT_WITH_CHILDREN("business_unit", GROUP_RECIPIENT),
        DEPARTMENT("department", GROUP_RECIPIENT),
        GROUP("group", GROUP_RECIPIENT),
    }
}

private const val GROUP_RECIPIENT = "group"
