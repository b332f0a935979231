/*
 * Retrofit callback that writes a fetched timeline page into the database and then completes the
 * Completable. It reads the request parameters back from the TimelineOnSubscribe that created it.
 */
package com.vallelix.usecase

import com.vallelix.model.MessagesCollectionResponse
import io.reactivex.rxjava3.core.CompletableEmitter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TimelineCallback(
    private val subscriber: TimelineOnSubscribe,
    private val emitter: CompletableEmitter,
) : Callback<MessagesCollectionResponse> {

    override fun onResponse(
        call: Call<MessagesCollectionResponse>,
        response: Response<MessagesCollectionResponse>,
    ) {
        // A missing body is treated as an empty message list rather than as an error.
        val messages = response.body()?.messages.orEmpty()
        // Messages are stored under the narrowest scope given: group, then user, then network. A
        // user timeline with no group, for example, is stored under the user eid.
        val containerEid = subscriber.groupEid ?: subscriber.userEid ?: subscriber.networkEid
        // A first page replaces the stored timeline, paged loads are appended
        if (subscriber.loadAfterDate == null && subscriber.loadBeforeDate == null) {
            subscriber.useCase.dbHandler.saveMessages(messages, containerEid)
        } else {
            subscriber.useCase.dbHandler.addMessages(messages, containerEid)
        }

        if (!emitter.isDisposed) {
            emitter.onComplete()
        }
    }

    override fun onFailure(call: Call<MessagesCollectionResponse>, t: Throwable) {
        emitter.tryOnError(t)
    }
}
