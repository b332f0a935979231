package com.vallelix.storage.repository

import com.gojuno.koptional.toOptional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import retrofit2.Call
import retrofit2.HttpException

/** Bridges of the callback-style repositories: the work runs on io, the callbacks on ui. */
internal fun <T : Any> Single<T>.deliver(io: Scheduler, ui: Scheduler, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit): Disposable =
    subscribeOn(io).observeOn(ui).subscribe(onSuccess, onError)

internal fun Completable.deliver(io: Scheduler, ui: Scheduler, onComplete: () -> Unit, onError: (Throwable) -> Unit): Disposable =
    subscribeOn(io).observeOn(ui).subscribe(onComplete, onError)

/** Executes the call; an HTTP error status fails with HttpException. The body may be null. */
internal fun <T : Any> Call<T>.deliver(io: Scheduler, ui: Scheduler, onSuccess: (T?) -> Unit, onError: (Throwable) -> Unit): Disposable =
    Single.fromCallable {
        val response = execute()
        if (!response.isSuccessful) throw HttpException(response)
        response.body().toOptional()
    }.deliver(io, ui, { onSuccess(it.toNullable()) }, onError)
