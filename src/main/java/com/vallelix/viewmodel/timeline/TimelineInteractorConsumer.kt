/*
 * Wraps a Kotlin lambda as an RxJava Consumer that passes each value through.
 */
package com.vallelix.viewmodel.timeline

import io.reactivex.rxjava3.functions.Consumer

internal class TimelineInteractorConsumer(private val function: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(t: Any?) {
        function(t)
    }
}
