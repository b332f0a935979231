package com.vallelix.api.error

import java.io.IOException

/**
 * A failed API call. It is an IOException so that ResponseInterceptor can throw it through OkHttp
 * to the Call callbacks and Rx subscribers.
 */
class ApiError(val code: Code, message: String, cause: Throwable? = null) : IOException(message, cause) {

    /** The API's error codes ("code" of an error body, lower case); status: the HTTP status that goes with one. */
    enum class Code(val status: Int) {
        GENERIC_ERROR(500),
        NO_CONNECTION(0),
        BAD_REQUEST(400),
        UNAUTHORIZED(401),
        INSUFFICIENT_SCOPE(403),
        TERMS_NOT_ACCEPTED(403),
        NOT_FOUND(404),
        ALREADY_MEMBER(409),
        UNKNOWN_EMAIL_ADDRESS(404),
        INVALID_CREDENTIALS(401);

        companion object {
            fun fromStatus(status: Int): Code = when (status) {
                400 -> BAD_REQUEST
                401 -> UNAUTHORIZED
                403 -> INSUFFICIENT_SCOPE
                404 -> NOT_FOUND
                409 -> ALREADY_MEMBER
                else -> GENERIC_ERROR
            }
        }
    }
}
