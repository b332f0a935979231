/*
 * Bridges a comment-permission request from a Retrofit callback to an RxJava Completable. Any
 * response completes the emitter, while a transport failure sets the message's commentable flag
 * back to the opposite of the requested value and signals the error.
 */
package com.vallelix.usecase

import com.vallelix.model.Message

import io.reactivex.rxjava3.core.CompletableEmitter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AllowCommentsCallback(private val useCase: AllowCommentsForMessageUseCaseRx,
                            private val allowComments: Boolean,
                            private val emitter: CompletableEmitter,
                            private val message: Message?) : Callback<Void> {

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        // The isDisposed check skips completion when the subscriber has already gone away.
        if (!emitter.isDisposed) {
            emitter.onComplete()
        }
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        useCase.updateMessage(message, !allowComments)
        emitter.tryOnError(t)
    }
}
