package com.vallelix.util

import android.net.Uri

object UrlUtils {
    /** Appends key=value (encoded); a null value or URL leaves the URL as it is. */
    @JvmStatic
    fun addQueryParam(url: String?, key: String, value: String?): String {
        if (url.isNullOrEmpty() || value == null) return url.orEmpty()
        return Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString()
    }
}

object ValidationUtils {
    @JvmStatic
    fun isValidEmail(email: CharSequence?): Boolean =
        !email.isNullOrBlank() && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
}
