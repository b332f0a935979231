/*
 * Checks the Alerts tab end to end. A like, a comment and a mention are sent to the backend as
 * other users before the main activity opens. The tab is then selected, and its texts are read
 * back until both the seeded alerts and the new ones appear. The test then asserts the order of
 * the new alerts and which activity a tap on the comment alert starts.
 */
package com.vallelix.ui.fragments.alerts

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.TimelineBackend
import com.vallelix.ui.activities.UpdateDetailActivity
import nl.vallelix.socrates.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class AlertsJobsTest {

    /**
     * The Alerts tab lists ann's alerts in their own words, newest first: the seeded ones and those that others' likes,
     * comments and mentions add; a tap on the comment alert opens the commented update.
     */
    @Test
    fun alertsAreListedAndOpenWhatTheyAreAbout() {
        val eid = TimelineBackend.postUpdate("Coffee at ten")
        TimelineBackend.api("POST", "networks/n-acme/messages/$eid/like", user = "carla")
        TimelineBackend.api("POST", "networks/n-acme/messages", mapOf("type" to "comment", "text" to "I'll be there",
            "recipient" to mapOf("EID" to eid, "type" to "message")), "bob")
        // Offset 12 counts the characters of the text before the @.
        TimelineBackend.post("update", mapOf("text" to "Bring cake, @Ann de Vries",
            "mentions" to listOf(mapOf("EID" to "u-ann", "type" to "user", "offset" to 12, "length" to 12))), "bob")

        val main = AppFlow.openMain()
        main.findViewById<BottomNavigationView>(R.id.mainBottomNavigation).selectedItemId = R.id.alertsScreen
        val added = listOf("Bob Jansen mentioned you in an update", "Bob Jansen commented on your update", "Carla Smit likes your update")
        AppFlow.idleUntil("the seeded and the added alerts: ${AppFlow.texts(main)}") {
            // Laid out on each pass so that newly bound rows are included in the texts read.
            AppFlow.layOut(main)
            AppFlow.texts(main).let { "Carla Smit mentioned you in an update" in it && it.containsAll(added) }
        }
        // filter keeps the screen's order, so equality with added checks newest first: mention,
        // then comment, then like.
        assertEquals(added, AppFlow.texts(main).filter { it in added }.take(3))
        AppFlow.tap(main, "Bob Jansen commented on your update")
        val detail = AppFlow.nextStarted(main)
        assertEquals(UpdateDetailActivity::class.java.name, detail.component?.className)
        assertEquals(eid, detail.getStringExtra("MESSAGE_EID"))
    }
}
