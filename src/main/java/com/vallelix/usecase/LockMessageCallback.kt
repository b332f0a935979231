/*
 * Retrofit callback for a message lock request: it completes the emitter on any response, and on a
 * transport failure it puts the stored message's lock flag back before passing the error on.
 */
package com.vallelix.usecase

import com.vallelix.model.Message
import io.reactivex.rxjava3.core.CompletableEmitter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LockMessageCallback(
    private val subscriber: LockMessageSubscriber,
    private val emitter: CompletableEmitter,
    private val message: Message?,
) : Callback<Void> {
    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        if (!emitter.isDisposed) {
            emitter.onComplete()
        }
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        subscriber.useCase.updateMessage(message, !subscriber.lock)
        // tryOnError keeps an error from reaching the global RxJava handler when the subscriber
        // has already disposed.
        emitter.tryOnError(t)
    }
}
