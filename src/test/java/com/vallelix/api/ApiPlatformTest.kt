/*
 * Checks the app's HTTP layer without the UI. One test checks the type adapters in the app
 * component's Gson for dates, time windows, URIs, error codes, local times and epoch instants.
 * Another checks that ResponseInterceptor maps replies from a local HttpServer, and a call to a
 * closed port, to ApiError codes. A third checks the token refresh through the signed-in main
 * screen's user service. Each adapter is fed good input, written back where it has a writer, and
 * fed malformed strings that must throw.
 */
package com.vallelix.api

import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpServer
import com.vallelix.VallelixApplication
import com.vallelix.api.error.ApiError
import com.vallelix.api.interceptor.ResponseInterceptor
import com.vallelix.model.Message
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.ui.activities.MainActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.threeten.bp.Instant
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The rules of the app's HTTP layer: Gson's type adapters, error replies, and the token refresh on 401. */
@RunWith(AppTestRunner::class)
class ApiPlatformTest {
    /**
     * Read from the app component on each use, so the tests exercise the adapters the app itself
     * registers.
     */
    private val gson get() = VallelixApplication.appComponent.getGson()

    private inline fun <reified T> read(json: String): T? = gson.fromJson(json, T::class.java)

    @Test
    fun typeAdaptersReadGoodInputAndRejectMalformedInput() {
        val start = ZonedDateTime.of(2021, 3, 4, 10, 15, 30, 0, ZoneOffset.ofHours(1))
        assertEquals(start.toInstant(), read<ZonedDateTime>("\"2021-03-04T10:15:30+01:00\"")!!.toInstant())
        assertEquals("\"2021-03-04T10:15:30+01:00\"", gson.toJson(start))
        assertNull(read<ZonedDateTime>("null"))
        // A time window is a start and an end joined by a slash. Here 10:00Z and 12:00+02:00 are
        // the same instant.
        val window = read<Message.TimeWindow>("\"2021-03-04T10:00:00Z/2021-03-04T12:00:00+02:00\"")!!
        assertEquals(Instant.parse("2021-03-04T10:00:00Z"), window.start.toInstant())
        assertEquals(window.start.toInstant(), window.end.toInstant())
        assertEquals(window.start.toInstant(), read<Message.TimeWindow>(gson.toJson(window))!!.start.toInstant())
        assertEquals("status.example", read<android.net.Uri>("\"https://status.example/a?b=1\"")!!.host)
        assertEquals(ApiError.Code.UNKNOWN_EMAIL_ADDRESS, read<ApiError.Code>("\"unknown_email_address\""))
        // An unknown code string falls back to GENERIC_ERROR; only a JSON null gives null.
        assertEquals(ApiError.Code.GENERIC_ERROR, read<ApiError.Code>("\"teapot\""))
        assertNull(read<ApiError.Code>("null"))
        assertEquals(LocalTime.of(9, 30), read<LocalTime>("\"09:30\""))
        assertEquals("\"09:30\"", gson.toJson(LocalTime.of(9, 30)))
        assertEquals(Instant.ofEpochSecond(1767225600), read<Instant>("1767225600"))
        // Instants are written as whole epoch seconds, so the 999 nanoseconds are dropped.
        assertEquals("1767225600", gson.toJson(Instant.ofEpochSecond(1767225600, 999)))
        assertNull(read<Instant>("null"))

        // A window needs both halves and each must parse, so a lone instant or an unreadable end
        // throws.
        for (bad in listOf("\"yesterday\"", "\"2021-03-04T10:00:00Z\"", "\"2021-03-04T10:00:00Z/soon\"")) {
            assertThrows(bad, JsonParseException::class.java) { read<Message.TimeWindow>(bad) }
        }
        assertThrows(JsonParseException::class.java) { read<ZonedDateTime>("\"2021-13-45\"") }
        // Instants are read only from epoch numbers, not from ISO strings.
        assertThrows(JsonParseException::class.java) { read<Instant>("\"2021-03-04T10:00:00Z\"") }
        assertThrows(RuntimeException::class.java) { read<LocalTime>("\"25:61\"") }
    }

    @Test
    fun errorRepliesBecomeApiErrorsWithTheirCode() {
        // Port 0 lets the system choose a free port, and the request path selects the status and
        // the body.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { ex ->
                val (status, body) = when (ex.requestURI.path) {
                    "/email" -> 404 to """{"code":"unknown_email_address","message":"no such address"}"""
                    "/html" -> 409 to "<html>conflict</html>"
                    else -> 418 to """{"code":"teapot"}"""
                }
                ex.sendResponseHeaders(status, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        // The port is bound and released at once, so nothing listens there and the call fails to
        // connect.
        val closedPort = ServerSocket(0).use { it.localPort }
        val client = OkHttpClient.Builder().addInterceptor(ResponseInterceptor()).build()
        fun fail(url: String) = assertThrows(ApiError::class.java) { client.newCall(Request.Builder().url(url).build()).execute() }
        try {
            val base = "http://localhost:${server.address.port}"
            fail("$base/email").let { assertEquals(ApiError.Code.UNKNOWN_EMAIL_ADDRESS, it.code); assertEquals("no such address", it.message) }
            // A body that is not JSON is mapped by its status; here 409 gives ALREADY_MEMBER with
            // a message built from the status and the path.
            fail("$base/html").let { assertEquals(ApiError.Code.ALREADY_MEMBER, it.code); assertEquals("HTTP 409 /html", it.message) }
            assertEquals(ApiError.Code.GENERIC_ERROR, fail("$base/tea").code)
            // A refused connection surfaces as NO_CONNECTION.
            assertEquals(ApiError.Code.NO_CONNECTION, fail("http://localhost:$closedPort/").code)
        } finally {
            server.stop(0)
        }
    }

    /** A 401 trades the refresh token for new tokens and retries; a refused refresh leaves the 401 standing. */
    @Test
    fun expiredTokenIsRefreshedAndARevokedOneGivesUp() {
        val main = AppFlow.openMain()
        val storage = main.sharedStorageUtils
        // The valid refresh token is kept but the access token is replaced by a stale one, so the
        // first call gets a 401 and has to refresh.
        storage.storeTokens("stale-access-token", storage.refreshToken, 3600)
        assertEquals("Ann de Vries", main.userService.getUser("n-acme", "u-ann").blockingGet().fullName)
        // The refresh stored a new access token.
        assertNotEquals("stale-access-token", storage.validAccessToken)

        storage.storeTokens("stale-access-token", "revoked-refresh-token", 3600)
        // When the refresh is refused, the call ends with UNAUTHORIZED.
        main.userService.getUser("n-acme", "u-ann").test().await().assertError { (it as? ApiError)?.code == ApiError.Code.UNAUTHORIZED }
    }
}
