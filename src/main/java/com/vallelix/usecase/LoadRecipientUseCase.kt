/*
 * Resolves the recipient group for a message of a given type. When the recipient is the network
 * itself, the default recipient is used directly. Otherwise the named group is fetched and kept
 * only if it grants the permission that the message type needs. When the group is rejected or
 * absent, the code falls back to the default recipient.
 */
package com.vallelix.usecase

import com.vallelix.api.GroupService
import com.vallelix.model.hasPermission
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.RecipientGroupModel
import com.vallelix.model.domain.toModel
import io.reactivex.rxjava3.core.Maybe
import javax.inject.Inject

class LoadRecipientUseCase @Inject constructor(
    private val loadDefaultRecipientUseCase: LoadDefaultRecipientUseCase,
    private val groupService: GroupService,
) {

    fun execute(networkEid: String, recipientEid: String, messageType: MessageModel.Type): Maybe<RecipientGroupModel> =
        if (networkEid == recipientEid) {
            // Takes the first element of the default-recipient result; Maybe.fromCallable
            // completes empty when that element is null.
            loadDefaultRecipientUseCase
                .execute(networkEid, messageType)
                .flatMapMaybe { Maybe.fromCallable<RecipientGroupModel> { it.first } }
        } else {
            getGroupRecipient(networkEid, recipientEid, messageType)
        }

    private fun getGroupRecipient(networkEid: String, recipientEid: String, messageType: MessageModel.Type) =
        groupService
            .getRecipientGroup(networkEid, recipientEid)
            .flatMap { recipient ->
                when (messageType) {
                    // Only polls and news need a permission check; every other type yields null,
                    // and the group is accepted as is.
                    MessageModel.Type.POLL -> "post_poll"
                    MessageModel.Type.NEWS -> "post_news"
                    else -> null
                }.let { permission ->
                    // Without the needed permission the group is skipped and the default recipient is used
                    if (permission.isNullOrBlank() || recipient.hasPermission(permission)) {
                        Maybe.just(recipient.toModel())
                    } else {
                        Maybe.empty<RecipientGroupModel>()
                    }
                }
            }
            .switchIfEmpty(
                loadDefaultRecipientUseCase
                    .execute(networkEid, messageType)
                    .flatMapMaybe { Maybe.fromCallable<RecipientGroupModel> { it.first } },
            )
}
