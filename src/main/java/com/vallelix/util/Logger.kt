/*
 * Logs and reports warnings to Logcat and Firebase Crashlytics, through static companion functions
 * and an injectable instance that forwards to them with its own tag. Reporting takes one of two
 * paths. The plain and WithParams variants build a new RuntimeException whose trace is trimmed to
 * start at the caller. The WithoutTrace variants rewrap a given throwable into a LightException
 * that keeps the given throwable's stack trace. Both paths end in logAndReport, which writes the
 * throwable at warning level and then records it in Crashlytics.
 */
package com.vallelix.util

import javax.inject.Inject
import android.annotation.SuppressLint
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Silences the lint check that wants Log calls wrapped in a level or build check, since the Log
 * calls here run unconditionally.
 */
@SuppressLint("LogConditional")
class Logger @Inject constructor() {

    companion object {
        @JvmStatic
        fun debug(
            tag: String,
            message: String
        ) {
            Log.d(tag, message)
        }

        @JvmStatic
        fun info(
            tag: String,
            message: String
        ) {
            Log.i(tag, message)
        }

        @JvmStatic
        @JvmOverloads
        fun reportWarning(
            tag: String,
            message: String? = null,
            throwable: Throwable? = null
        ) {
            reportByNewException(tag, message, throwable)
        }

        /**
         * Report warning and append params at the end of the message.
         */
        @JvmStatic
        @JvmOverloads
        fun reportWarningWithParams(
            tag: String,
            message: String?,
            throwable: Throwable? = null,
            vararg params: Any?
        ) {
            reportByNewException(tag, getCombinedMessageFromParams(message, params), throwable)
        }

        /**
         * Report throwable but append new message to it. Original throwable doesn't have stacktrace.
         */
        @JvmStatic
        @JvmOverloads
        fun reportWarningWithoutTrace(tag: String, message: String? = null, throwable: Throwable) {
            logAndReport(tag, getThrowableWithAddedMessage(message, throwable))
        }

        /**
         * Report throwable but append params at the end of the message. Original throwable doesn't have stacktrace.
         */
        @JvmStatic
        fun reportWarningWithParamsWithoutTrace(
            tag: String,
            message: String?,
            throwable: Throwable,
            vararg params: Any?
        ) {
            logAndReport(
                tag,
                getThrowableWithAddedMessage(
                    getCombinedMessageFromParams(message, params),
                    throwable
                )
            )
        }

        @JvmStatic
        @JvmOverloads
        fun getLightException(
            message: String? = null,
            throwable: Throwable? = null
        ) = LightException(message, throwable)

        private fun reportByNewException(
            tag: String,
            message: String? = null,
            throwable: Throwable? = null
        ) {
            logAndReport(tag, getExceptionWithTrace(message, throwable))
        }

        /**
         * Creates an exception whose stack trace starts at the caller of the logger.
         */
        private fun getExceptionWithTrace(
            message: String?,
            throwable: Throwable? = null
        ): RuntimeException {
            // The message-less branch uses RuntimeException(throwable), so the message becomes the
            // cause's toString(), or null when there is no cause.
            val preparedException =
                if (message != null) RuntimeException(message, throwable) else RuntimeException(
                    throwable
                )

            // Drops frames whose class is Logger or its Companion, so the first remaining frame is
            // the code that called the logger and the report points at that site rather than at
            // these helpers.
            val elements = preparedException.stackTrace.toList()
                .filterNot {
                    it.className == Companion::class.java.name
                        || it.className == Logger::class.java.name
                }

            preparedException.stackTrace = elements.toTypedArray()

            return preparedException
        }

        private fun getCombinedMessageFromParams(
            message: String?,
            params: Array<out Any?>
        ): String? {
            // Example: message "Sync failed" with params (42, "", "id") gives "Sync failed
            // Parameters: 42, id"; each param goes through toString() and blank results are
            // dropped.
            val paramsMessage = params.map { it.toString() }.filterNot { it.isBlank() }
                .joinToString(
                    prefix = "Parameters: ",
                    separator = ", "
                )
            val newMessage = message + " " + paramsMessage
            return if (paramsMessage.isNotEmpty()) {
                newMessage
            } else {
                message
            }
        }

        /**
         * With a message, this builds a LightException carrying that message and the given
         * throwable's cause. It then copies the given throwable's stack trace onto it, since
         * LightException records none of its own. The given throwable's own message and type are
         * replaced. Without a message the throwable is reported as is.
         */
        private fun getThrowableWithAddedMessage(message: String?, throwable: Throwable): Throwable {
            return if (message != null) {
                val newThrowable = LightException(message, throwable.cause)
                newThrowable.stackTrace = throwable.stackTrace
                newThrowable
            } else {
                throwable
            }
        }

        private fun logAndReport(tag: String, throwable: Throwable) {
            // Log.w receives only the throwable, so Logcat shows its trace without a separate text
            // line; recordException then sends the same throwable to Crashlytics as a non-fatal.
            Log.w(tag, throwable)
            FirebaseCrashlytics.getInstance().recordException(throwable)
        }
    }

    /**
     * A RuntimeException whose fillInStackTrace returns itself without capturing frames, so
     * building one is cheap and its stack trace stays empty unless assigned, as
     * getThrowableWithAddedMessage does.
     */
    class LightException(
        message: String?,
        throwable: Throwable?
    ) : RuntimeException(message, throwable) {

        /**
         * This exception will be used for error reporting, e.g. Firebase Crashlytics.
         * We don't want stacktrace because it is useless from here.
         */
        @Synchronized
        override fun fillInStackTrace(): Throwable {
            return this
        }
    }

    /**
     * Holds "Logger" until setTag replaces it; every instance method below passes the current
     * value to the matching companion function.
     */
    private var tag = Logger::class.java.simpleName

    fun setTag(tag: String) {
        this.tag = tag
    }

    fun debug(message: String) {
        debug(tag, message)
    }

    fun info(message: String) {
        info(tag, message)
    }

    @JvmOverloads
    fun report(
        message: String? = null,
        throwable: Throwable? = null
    ) {
        reportWarning(tag, message, throwable)
    }

    @JvmOverloads
    fun reportWithParams(
        message: String?,
        throwable: Throwable? = null,
        vararg params: Any?
    ) {
        reportWarningWithParams(tag, message, throwable, *params)
    }

    @JvmOverloads
    fun reportWithoutTrace(
        message: String? = null,
        throwable: Throwable
    ) {
        reportWarningWithoutTrace(tag, message, throwable)
    }

    fun reportWithParamsWithoutTrace(
        message: String?,
        throwable: Throwable,
        vararg params: Any?
    ) {
        reportWarningWithParamsWithoutTrace(tag, message, throwable, *params)
    }

}
