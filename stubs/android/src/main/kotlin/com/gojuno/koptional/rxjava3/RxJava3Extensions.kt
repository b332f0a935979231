// Stand-in for Koptional's RxJava 3 extensions (not served here): the operators the app calls.
package com.gojuno.koptional.rxjava3

import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/** Drops the empty values and unwraps the rest. */
fun <T : Any> Observable<out Optional<T>>.filterSome(): Observable<T> =
    filter { it is Some<T> }.map { (it as Some<T>).value }

fun <T : Any> Flowable<out Optional<T>>.filterSome(): Flowable<T> =
    filter { it is Some<T> }.map { (it as Some<T>).value }

fun <T : Any> Single<out Optional<T>>.filterSome(): Maybe<T> =
    filter { it is Some<T> }.map { (it as Some<T>).value }

fun <T : Any> Maybe<out Optional<T>>.filterSome(): Maybe<T> =
    filter { it is Some<T> }.map { (it as Some<T>).value }
