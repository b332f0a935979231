package com.vallelix.ui.fragments.alerts

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.ui.activities.UpdateDetailActivity
import nl.vallelix.socrates.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class AlertsJobsTest {

    /** The Alerts tab lists ann's alerts in their own words; a tap on the like opens the liked update. */
    @Test
    fun alertsAreListedAndOpenWhatTheyAreAbout() {
        val main = AppFlow.openMain()
        main.findViewById<BottomNavigationView>(R.id.mainBottomNavigation).selectedItemId = R.id.alertsScreen
        AppFlow.waitForText(main, "Carla Smit mentioned you in an update")
        AppFlow.tap(main, "Carla Smit likes your update")
        val detail = AppFlow.nextStarted(main)
        assertEquals(UpdateDetailActivity::class.java.name, detail.component?.className)
        assertEquals("m-welcome", detail.getStringExtra("MESSAGE_EID"))
    }
}
