package com.vallelix.usecase

import io.reactivex.rxjava3.core.Completable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/** Enqueues the call; an unsuccessful HTTP status counts as a failure. */
internal fun <T> Call<T>.enqueue(onSuccess: (T?) -> Unit, onError: (Throwable) -> Unit) = enqueue(object : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) =
        if (response.isSuccessful) onSuccess(response.body()) else onError(HttpException(response))

    override fun onFailure(call: Call<T>, t: Throwable) = onError(t)
})

/** Runs the call on subscription and cancels it on dispose. */
internal fun Call<*>.asCompletable(): Completable = Completable.create { emitter ->
    emitter.setCancellable(::cancel)
    enqueue({ emitter.onComplete() }, { emitter.tryOnError(it) })
}
