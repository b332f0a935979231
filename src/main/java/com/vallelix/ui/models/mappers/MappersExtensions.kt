/*
 * Holds two small conversions from domain types to UI types: a one-to-one mapping of author states
 * and a wrapper that exposes an acknowledgeable model through the UI Acknowledgeable interface.
 */
package com.vallelix.ui.models.mappers

import com.vallelix.model.domain.AcknowledgeableModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.UserModel
import com.vallelix.ui.models.Acknowledgeable
import com.vallelix.ui.models.AuthorState

/**
 * This when is an expression with no else branch, so adding a UserState value stops compilation
 * until it is mapped here.
 */
fun UserModel.UserState.toUiModel(): AuthorState = when (this) {
    UserModel.UserState.ACTIVE -> AuthorState.ACTIVE
    UserModel.UserState.PENDING -> AuthorState.PENDING
    UserModel.UserState.ANONYMIZED -> AuthorState.ANONYMIZED
    UserModel.UserState.DELETED -> AuthorState.DELETED
}

/**
 * Each property has an initializer, so the values are read once when the object is made; later
 * changes to the source are not reflected in it.
 */
fun AcknowledgeableModel.toAcknowledgeableUiModel(): Acknowledgeable =
    object : Acknowledgeable {
        override val type: MessageModel.Type = this@toAcknowledgeableUiModel.type
        override val eid: String = this@toAcknowledgeableUiModel.eid
        override val isAcknowledgeable: Boolean = this@toAcknowledgeableUiModel.isAcknowledgeable
        override val isAcknowledgedByUser: Boolean = this@toAcknowledgeableUiModel.isAcknowledgedByUser
        override val numAcknowledged: Int = this@toAcknowledgeableUiModel.numAcknowledged
        override val permissions: String = this@toAcknowledgeableUiModel.permissions
    }
