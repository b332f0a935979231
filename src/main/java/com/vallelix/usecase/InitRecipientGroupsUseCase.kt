/*
 * Adapts the helper's callback-based loading of recipient groups into an Observable that emits the
 * groups for one network and message type.
 */
package com.vallelix.usecase

import com.vallelix.controller.recipient.RecipientsHelper
import com.vallelix.model.RecipientGroup
import com.vallelix.model.domain.MessageModel
import com.vallelix.util.tryOnNext
import io.reactivex.rxjava3.core.Observable
import javax.inject.Inject

class InitRecipientGroupsUseCase @Inject constructor(private val recipientsHelper: RecipientsHelper) {

    fun execute(networkEid: String, messageType: MessageModel.Type): Observable<List<RecipientGroup>> {
        return Observable.create { emitter ->
            recipientsHelper.loadRecipientGroups(
                networkEid, messageType,
                {
                    // The list is read from the helper once loading reports success, not passed
                    // into this lambda; failures go to ErrorCallback instead.
                    emitter.tryOnNext(recipientsHelper.getAllGroups(messageType))
                },
                ErrorCallback(emitter)
            )
        }
    }
}
