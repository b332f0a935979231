/*
 * Kotlin extension helpers over RxJava 3. They provide lambda-based subscribe overloads whose
 * callbacks default to no-ops, emitter calls that drop a signal once the downstream is disposed,
 * and combineLatest wrappers that yield Pair or Triple values. Small helpers for fire-and-forget
 * scheduling, delayed retry and nullable mapping round it out.
 */
package com.vallelix.util

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function3
import kotlin.Pair
import kotlin.Triple

/**
 * Enables `disposables += d`; if the composite is already disposed, RxJava disposes d instead of
 * keeping it.
 */
operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
    add(disposable)
}

/**
 * The item is emitted only after the source completes normally; if the source errors, it never
 * appears.
 */
fun <T> Observable<T>.concatWith(item: T): Observable<T> = this.concatWith(Observable.just(item))

/**
 * Because an onError consumer is always passed, an omitted handler silently swallows errors
 * instead of reaching RxJavaPlugins.
 */
fun <T> Observable<T>.subscribe(
    onNext: (next: T) -> Unit = {},
    onError: (error: Throwable) -> Unit = {},
    onComplete: () -> Unit = {}
): Disposable = subscribe(Consumer { onNext(it) }, Consumer { onError(it) }, Action { onComplete() })

fun <T> Single<T>.subscribe(
    onNext: (next: T) -> Unit = {},
    onError: (error: Throwable) -> Unit = {}
): Disposable = subscribe(Consumer { onNext(it) }, Consumer { onError(it) })

/**
 * onError comes first here, the reverse of RxJava's own subscribe(Action, Consumer) order, so
 * positional lambdas bind differently.
 */
fun Completable.subscribe(
    onError: (error: Throwable) -> Unit = {},
    onComplete: () -> Unit = {}
): Disposable = subscribe(Action { onComplete() }, Consumer { onError(it) })

fun <T> Maybe<T>.subscribe(
    onSuccess: (T) -> Unit = {},
    onError: (Throwable) -> Unit = {},
    onComplete: () -> Unit = {}
): Disposable = subscribe(Consumer { onSuccess(it) }, Consumer { onError(it) }, Action { onComplete() })

/**
 * A dispose between emissions makes later items vanish without any error.
 */
fun <T> ObservableEmitter<T>.tryOnNext(item: T) {
    if (!isDisposed) onNext(item)
}

fun <T> SingleEmitter<T>.tryOnSuccess(item: T) {
    if (!isDisposed) onSuccess(item)
}

fun CompletableEmitter.tryOnComplete() {
    if (!isDisposed) onComplete()
}

/**
 * Nothing is emitted until both sources have emitted once. For example, 1 then "a" gives (1, "a"),
 * and a later 2 gives (2, "a").
 */
fun <T, R> combineLatestWithPair(first: Observable<T>, second: Observable<R>): Observable<Pair<T, R>> =
    Observable.combineLatest(
        first,
        second,
        BiFunction { result1: T, result2: R -> result1 to result2 }
    )

fun <T, R, S> combineLatestWithTriple(
    first: Observable<T>,
    second: Observable<R>,
    third: Observable<S>
): Observable<Triple<T, R, S>> = Observable.combineLatest(
    first,
    second,
    third,
    Function3 { result1: T, result2: R, result3: S -> Triple(result1, result2, result3) }
)

/**
 * Any exception thrown by action turns into completion; disposing the result cancels work that has
 * not yet run.
 */
fun Scheduler.executeIgnoreError(action: () -> Unit): Disposable =
    Completable.fromCallable(action).subscribeOn(this).onErrorComplete().subscribe()

fun <T> Single<T>.retryWithDelay(maxRetries: Int, delayInMillis: Long): Single<T> =
    this.retryWhen(RetryWithDelayFlowableFunction(maxRetries, delayInMillis))

/**
 * A null result from mapper completes the Maybe empty rather than failing.
 */
fun <T, R> Maybe<T>.mapMaybe(mapper: (T) -> R): Maybe<R> =
    flatMap { Maybe.fromCallable { mapper(it) } }

/**
 * Without the rename, this extension and the two-argument top-level function would compile to
 * identical static JVM signatures.
 */
@JvmName("combineLatestWithPairOf")
fun <T, R> Observable<T>.combineLatestWithPair(other: Observable<R>): Observable<Pair<T, R>> = combineLatestWithPair(this, other)

@JvmName("combineLatestWithTripleOf")
fun <T, R, S> Observable<T>.combineLatestWithTriple(second: Observable<R>, third: Observable<S>): Observable<Triple<T, R, S>> =
    combineLatestWithTriple(this, second, third)

/** Imported where RxJava's own SingleEmitter.tryOnError is meant; that member always wins. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun <T> SingleEmitter<T>.tryOnError(t: Throwable): Boolean = tryOnError(t)
