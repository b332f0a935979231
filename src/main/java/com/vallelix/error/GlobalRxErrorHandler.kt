package com.vallelix.error

import com.vallelix.util.Logger
import io.reactivex.rxjava3.exceptions.UndeliverableException
import io.reactivex.rxjava3.functions.Consumer
import java.io.IOException
import javax.inject.Inject

/**
 * RxJava's last resort for errors no subscriber could take (mostly failures after disposal).
 * Network and interruption errors are expected then and only logged; bugs go to the thread's
 * uncaught exception handler as usual; anything else is reported.
 */
class GlobalRxErrorHandler @Inject constructor() : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        val error = if (t is UndeliverableException) t.cause ?: t else t
        when (error) {
            is IOException, is InterruptedException -> Logger.debug(TAG, "Undeliverable: $error")
            is NullPointerException, is IllegalArgumentException, is IllegalStateException -> Thread.currentThread().let {
                it.uncaughtExceptionHandler?.uncaughtException(it, error)
            }
            else -> Logger.reportWarning(TAG, "Undeliverable exception", error)
        }
    }

    private companion object {
        const val TAG = "GlobalRxErrorHandler"
    }
}
