/*
 * Retrofit callback for a like or unlike request: any response completes the emitter, while a
 * failure restores the message's previous like state in the database before passing the error on.
 */
package com.vallelix.usecase

import com.vallelix.model.Message
import io.reactivex.rxjava3.core.CompletableEmitter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LikeMessageCallback(
    private val useCase: LikeMessageUseCaseRx,
    private val emitter: CompletableEmitter,
    private val message: Message?,
    private val isLike: Boolean
) : Callback<Void> {

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        if (!emitter.isDisposed) {
            emitter.onComplete()
        }
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        // rollback message in db
        useCase.updateMessage(message, !isLike)
        emitter.tryOnError(t)
    }
}
