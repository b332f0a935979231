/*
 * Covers the local store in three ways. Data is written through the app graph's cached database
 * handler, then read back both through that handler and through a separate DBHandler on the same
 * application. A network switch must clear the user and the messages on both handlers but keep the
 * other records. The update trigger is driven by a TestScheduler to check which indexes reach an
 * observer and how bursts are throttled. Local toggles stored in shared preferences are combined
 * with network toggles parsed from JSON.
 */
package com.vallelix.storage

import android.content.Context
import com.vallelix.VallelixApplication
import com.vallelix.model.Features
import com.vallelix.model.Message
import com.vallelix.model.Network
import com.vallelix.model.User
import com.vallelix.model.domain.PlatformAnnouncementModel
import com.vallelix.model.domain.PlatformAnnouncementType
import com.vallelix.model.entities.MenuEntity
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.PlatformFlow
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.net.URI
import java.util.concurrent.TimeUnit

/** The local store: the SQLite handler behind its cache, the change triggers, the feature toggles. */
@RunWith(AppTestRunner::class)
class StoragePlatformTest {
    /**
     * A getter, so each access reads the current application's component instead of one captured
     * when the test object was built.
     */
    private val gson get() = VallelixApplication.appComponent.getGson()

    /** Written through the cache reaches SQLite; a network switch clears the network's data but keeps networks, menus, announcements. */
    @Test
    fun storedDataIsReadBackAndNetworkDataIsCleared() {
        val db = PlatformFlow.db
        db.addNetwork(gson.fromJson("""{"EID":"n-x","name":"X Network"}""", Network::class.java))
        db.replaceUser(gson.fromJson("""{"EID":"u-x","fullName":"Xavier"}""", User::class.java), true)
        db.addMessage(gson.fromJson("""{"EID":"m-x","type":"message","messageType":"update","body":"Hello","created":"2026-01-01T10:00:00.000+0100"}""", Message::class.java), "timeline-x")
        db.saveMenu("n-x", listOf(MenuEntity(null, URI("navigate://vallelix.com/people"), "People", MenuEntity.MenuIcon(name = "people"), MenuEntity.MenuType.FEATURE)))
        db.savePlatformAnnouncement(PlatformAnnouncementModel("pa-x", PlatformAnnouncementType.OUTAGE, null, null, false))

        // This is a second handler on the same application, separate from the cached one, so the
        // reads below go past the cache.
        val disk = DBHandler(AppFlow.app)
        assertEquals("X Network", disk.getNetwork("n-x")!!.name)
        assertEquals("Xavier", disk.activeProfileUser!!.fullName)
        assertEquals(listOf("m-x"), disk.getAllMessagesByContainer("timeline-x", true).map { it.eid })
        assertEquals(listOf("People"), disk.getMenu("n-x").map { it.title })

        // The clearing may finish after this call returns, so each handler below is polled rather
        // than checked at once.
        db.clearNetworkData()
        // Both the cached handler and the separate one must agree; a stale cache would still show
        // the user or message.
        for (handler in listOf(db, disk)) {
            AppFlow.idleUntil("the network data cleared") {
                handler.activeProfileUser == null && handler.getMessage("m-x") == null &&
                    handler.getAllMessagesByContainer("timeline-x", true).isEmpty()
            }
            // Networks, menus and the platform announcement must survive the clear.
            assertEquals("X Network", handler.getNetwork("n-x")!!.name)
            assertEquals(1, handler.getMenu("n-x").size)
            assertEquals("pa-x", handler.platformAnnouncement!!.id)
        }
    }

    /** Each observer gets one load at once, then its own index and Global changes, at most one per 100 ms. */
    @Test
    fun updateTriggerNotifiesItsOwnIndexAndThrottles() {
        // On the TestScheduler, the throttle window moves only through advanceTimeBy, so the value
        // counts here don't depend on real time.
        val clock = TestScheduler()
        val trigger = DBUpdateTrigger(clock)
        val menu = trigger.observe(DBUpdateTriggerIndex.Menu).test()
        // Subscribing alone yields one value right away.
        menu.assertValueCount(1)
        // A Network change must not reach the Menu observer, even after the window has passed.
        trigger.trigger(DBUpdateTriggerIndex.Network)
        clock.advanceTimeBy(200, TimeUnit.MILLISECONDS)
        menu.assertValueCount(1)
        // These three triggers fall inside one 100 ms window, and the count rises by two rather
        // than three, so the burst is throttled.
        trigger.trigger(DBUpdateTriggerIndex.Menu)
        trigger.trigger(DBUpdateTriggerIndex.Global)
        trigger.trigger(DBUpdateTriggerIndex.Menu)
        clock.advanceTimeBy(200, TimeUnit.MILLISECONDS)
        menu.assertValueCount(3)
    }

    /** Local toggles are stored and own postableOptionsEndpoint and searchFilter; every other flag comes from the network. */
    @Test
    fun localAndNetworkTogglesCombine() {
        val app = AppFlow.app
        // The change is applied as a copy of the current local toggles, and the result is stored
        // as JSON under "toggles".
        app.localFeatureToggleRepository.apply { copy(searchFilter = true, taskManagement = true) }
        val stored = app.getSharedPreferences("toggles_prefs", Context.MODE_PRIVATE).getString("toggles", null)!!
        assertTrue(stored.contains("\"searchFilter\":true"))
        assertFalse(app.featureToggleRepository.areNetworkTogglesAvailable())
        // The snake_case keys map to customMenu and taskManagement.
        app.featureToggleRepository.saveNetworkToggles(gson.fromJson("""{"custom_menu":true,"task_management":false}""", Features::class.java))
        val combined = app.featureToggleRepository.observeCombinedToggles().blockingFirst()
        assertTrue(combined.searchFilter)
        assertTrue(combined.customMenu)
        // The local toggle set taskManagement to true, but the network's false wins, because only
        // two flags are owned locally.
        assertFalse(combined.taskManagement)
        // The local toggles never set this flag and the network JSON lacks it, so the combined
        // value stays false.
        assertFalse(combined.postableOptionsEndpoint)
    }
}
