package com.vallelix

import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.vallelix.controller.reactnative.ReactVallelixContext
import androidx.lifecycle.ViewModelProvider
import com.vallelix.model.domain.PlatformAnnouncementType
import com.vallelix.service.PresenceService
import com.vallelix.service.Status
import com.vallelix.ui.fragments.settings.dnd.DndViewModel
import com.vallelix.service.emitter.EmitterSocket.Status.CONNECTED
import com.vallelix.service.emitter.EmitterSocket.Status.DISCONNECTED
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.PlatformFlow
import com.vallelix.testing.TestApp
import com.vallelix.testing.TimelineBackend
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.activitycontrol.LockoutActivity
import com.vallelix.usecase.kvi.TrackingModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowNetwork
import org.threeten.bp.Instant
import java.util.TimeZone

/** What the application object starts and keeps running. */
@RunWith(AppTestRunner::class)
class PlatformJobsTest {
    private val app get() = AppFlow.app

    private fun mainScreen(): MainActivity {
        return AppFlow.openMain().also {
            AppFlow.idleUntil("the emitter connected") { app.emitterSocket.status == CONNECTED }
        }
    }

    private fun presence(user: String = "u-ann") =
        TimelineBackend.api("GET", "networks/n-acme/users/$user/presence")!!.asJsonObject["status"].asString

    /** A Retrofit service from the app graph reaches the backend's base URL with the signed-in user's token. */
    @Test
    fun graphServiceReachesTheBackendAsTheSignedInUser() {
        val user = AppFlow.openMain().userService.getUser("n-acme", "u-ann").blockingGet()
        assertEquals("Ann de Vries", user.fullName)
    }

    /** The main screen connects the emitter (the network switch dropped it) and a subscribed channel gets server events. */
    @Test
    fun emitterDeliversChannelEventsAfterTheNetworkSwitch() {
        mainScreen()
        val got = PlatformFlow.listen("timeline:n-acme")
        AppFlow.awaitSubscribed("timeline:n-acme")
        val posted = TimelineBackend.postUpdate("Emitter check", user = "bob")
        AppFlow.idleUntil("the timeline event") { got.any { it.optString("message") == posted } }
        VallelixApplication.navigationService.setNetworkEidAndClearState("n-club")
        AppFlow.idleUntil("the emitter disconnected on the network switch") { app.emitterSocket.status == DISCONNECTED }
    }

    /** Every emitter connection reports the user online. */
    @Test
    fun connectingReportsTheUserOnline() {
        TimelineBackend.api("PUT", "networks/n-acme/presence?status=offline")
        mainScreen()
        AppFlow.idleUntil("ann online") { presence() == "online" }
    }

    /** A time-zone change sends the new zone for the stored network. */
    @Test
    fun timeZoneChangeIsSentToTheBackend() {
        val before = TimeZone.getDefault()
        try {
            AppFlow.openMain()
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"))
            app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
            AppFlow.idleUntil("the zone on the backend") { PlatformFlow.timezoneOf("u-ann") == "Pacific/Auckland" }
        } finally {
            TimeZone.setDefault(before)
        }
    }

    /** An announcement is stored; the same id again keeps it dismissed; a null id clears it. */
    @Test
    fun platformAnnouncementIsStoredKeptAndCleared() = PlatformFlow.keepingAnnouncement {
        val db = mainScreen().dbHandler
        TestApp.backend.setPlatformAnnouncement("""{"id":"pa-stored","type":"outage","messageParameters":{"date":1767225600},"linkUrl":"https://status.example"}""")
        AppFlow.idleUntil("the outage stored") { db.platformAnnouncement?.id == "pa-stored" }
        val stored = db.platformAnnouncement!!
        assertEquals(PlatformAnnouncementType.OUTAGE, stored.type)
        assertEquals(Instant.ofEpochSecond(1767225600), stored.date)
        db.savePlatformAnnouncement(stored.copy(isDismissed = true))

        val got = PlatformFlow.listen("platform_announcement")
        TestApp.backend.setPlatformAnnouncement("""{"id":"pa-stored","type":"outage","linkUrl":"https://status.example"}""")
        AppFlow.idleUntil("the repeat delivered") { got.isNotEmpty() }
        assertTrue(db.platformAnnouncement!!.isDismissed)

        TestApp.backend.setPlatformAnnouncement(null)
        AppFlow.idleUntil("the announcement cleared") { db.platformAnnouncement == null }
    }

    /** Picking a network fetches its custom menu; a menu change on the server is fetched again. */
    @Test
    fun customMenuIsFetchedOnSwitchAndOnServerChange() {
        val seeded = TimelineBackend.api("GET", "networks/n-acme/menu")!!.asJsonObject["collection"].toString()
        try {
            val db = AppFlow.openMain().dbHandler
            fun titles() = db.getMenu("n-acme").orEmpty().map { it.title }
            AppFlow.idleUntil("the seeded menu") { "Expenses" in titles() }
            AppFlow.awaitSubscribed("custom_menu:n-acme")
            TestApp.backend.setMenu("n-acme", """[{"type":"link","context":{"uri":"canteen.acme.example","title":"Canteen","icon":{}}}]""")
            AppFlow.idleUntil("the changed menu") { titles() == listOf("Canteen") }
        } finally {
            TestApp.backend.setMenu("n-acme", seeded)
        }
    }

    /** Daily usage at the limit locks a non-exempt user out. */
    @Test
    fun dailyUsageOverTheLimitOpensTheLockout() =
        PlatformFlow.withRecord("networks", "n-acme", {
            // ann may have accepted the statement in an earlier test, which exempts her for good
            it["\$activityControl"].asJsonObject.apply { addProperty("usedSeconds", 7200); add("exempt", com.google.gson.JsonArray()) }
        }) {
            PlatformFlow.awaitStarted(AppFlow.openMain(), LockoutActivity::class.java, "the lockout screen")
        }

    /** With the network's tracking toggle on and the user's consent, tracking is initialised with the network's entry. */
    @Test
    fun trackingStartsWithToggleAndConsent() =
        PlatformFlow.withRecord("users", "u-ann", { it.addProperty("trackingBehaviour", "accepted") }) {
            AppFlow.openMain()
            AppFlow.idleUntil("mixpanel tracking") {
                (PlatformFlow.field(app.analyticsWrapper, "tracking") as TrackingModel.MixPanel?)?.distinctId == "mp-acme:u-ann"
            }
        }

    /** A DnD change made on another device reaches the DnD state the screens show. */
    @Test
    fun dndChangeFromAnotherDeviceReachesTheDndState() {
        val main = AppFlow.openMain()
        AppFlow.idleUntil("the active user stored") { main.dbHandler.activeProfileUser != null }
        val dnd = ViewModelProvider(main, main.viewModelsFactory)[DndViewModel::class.java]
        try {
            AppFlow.awaitSubscribed("dnd:n-acme")
            TimelineBackend.api("PUT", "networks/n-acme/users/u-ann/dnd", mapOf("dndEnabled" to true))
            AppFlow.idleUntil("the pushed DnD") { dnd.dnd.dndEnabled }
        } finally {
            TimelineBackend.api("PUT", "networks/n-acme/users/u-ann/dnd", mapOf("dndEnabled" to false))
        }
    }

    /** Another user's presence change reaches the presence listeners. */
    @Test
    fun presenceChangeOfAnotherUserReachesListeners() {
        val main = AppFlow.openMain()
        val seen = mutableListOf<Pair<String, Status>>()
        main.presenceService.addListener(object : PresenceService.Listener {
            override fun onPresenceChange(userEid: String, status: Status) { seen += userEid to status }
        })
        AppFlow.awaitSubscribed("presence:n-acme")
        TimelineBackend.api("PUT", "networks/n-acme/presence?status=idle", user = "bob")
        AppFlow.idleUntil("bob idle") { seen.any { it.first == "u-bob" && it.second is Status.Idle } }
        TimelineBackend.api("PUT", "networks/n-acme/presence?status=offline", user = "bob")
    }

    /** A network that appears while the emitter is down connects it again at once. */
    @Test
    fun appearingNetworkReconnectsTheEmitter() {
        mainScreen()
        app.emitterSocket.disconnect()
        AppFlow.idleUntil("disconnected") { app.emitterSocket.status == DISCONNECTED }
        app.networkAppearedCallback.onAvailable(ShadowNetwork.newInstance(7))
        AppFlow.idleUntil("connected again") { app.emitterSocket.status == CONNECTED }
    }

    /** The React Native context module hands the chat the session's ids and the API URL. */
    @Test
    fun reactContextModuleExposesTheSession() {
        val db = mainScreen().dbHandler
        AppFlow.idleUntil("the active user stored") { db.activeProfileUser != null }
        val constants = ReactVallelixContext(ReactApplicationContext(app)).getConstants()
        assertEquals("n-acme", constants["NETWORK_EID"])
        assertEquals("u-ann", constants["USER_PROFILE_EID"])
        assertEquals("acc-ann", constants["USER_ACCOUNT_EID"])
        assertEquals(app.environment.apiBaseUrl, constants["API_BASE_URL"])
        assertFalse((constants["TOOLBAR_BG_COLOR"] as String).isEmpty())
    }
}
