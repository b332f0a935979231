/*
 * Implements OkHttp's CookieJar over one in-memory list guarded by the instance lock. Saved
 * cookies replace any with the same name, domain and path. Each load first drops expired cookies,
 * then returns those that match the URL.
 */
package com.vallelix.api

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import javax.inject.Inject
import javax.inject.Singleton

/** Keeps the backend's cookies in memory for all clients, for the app's lifetime. */
@Singleton
class VallelixCookieJarContainer @Inject constructor() : CookieJar {

    private val cookies = mutableListOf<Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { new ->
            this.cookies.removeAll { it.name == new.name && it.domain == new.domain && it.path == new.path }
            this.cookies.add(new)
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies are removed only here, at load time.
        cookies.removeAll { it.expiresAt < now }
        return cookies.filter { it.matches(url) }
    }
}
