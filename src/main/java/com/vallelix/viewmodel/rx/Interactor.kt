package com.vallelix.viewmodel.rx

import io.reactivex.rxjava3.core.ObservableTransformer

/** Marker of actions shared by feature interactors and their delegates. */
interface Action

/** Marker of results shared by feature interactors and their delegates. */
interface Result

/** Turns a stream of actions into a stream of results. */
interface Interactor<A, R> {
    fun actionProcessor(): ObservableTransformer<in A, out R>
}

/** A part of an interactor that a feature interactor composes into its own stream. */
interface InteractorDelegate<A, R> : Interactor<A, R>
