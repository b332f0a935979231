/*
 * Tests the global search screens under AppTestRunner, with AppFlow driving each screen: most
 * tests open the main screen, show the search screen, run a query and then wait for text on it.
 * They cover a hit in the seeded news, a query with no hits, the web form opened from the feedback
 * row, and the detail screen listing one result type.
 */
package com.vallelix.ui.globalsearch

import android.content.Intent
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SearchJobsTest {
    /**
     * The main screen is opened before the search screen is shown, and the declared return type
     * makes show() give a GlobalSearchActivity.
     */
    private fun searchScreen(): GlobalSearchActivity {
        AppFlow.openMain()
        return AppFlow.show()
    }

    @Test
    fun globalSearchFindsSeededNews() {
        val screen = searchScreen()
        AppFlow.search(screen, "Lisbon")
        AppFlow.waitForText(screen, "Acme opens an office in Lisbon")
    }

    @Test
    fun searchWithoutHitsSaysNothingWasFound() {
        val screen = searchScreen()
        AppFlow.search(screen, "zebra crossing")
        // Waiting for the feedback row first makes sure the search has finished before the check
        // below looks for leftover hits.
        AppFlow.waitForText(screen, FEEDBACK)
        assertTrue(AppFlow.texts(screen).none { it.contains("Lisbon") })
    }

    @Test
    fun feedbackRowOpensTheFeedbackForm() {
        val screen = searchScreen()
        AppFlow.search(screen, "Lisbon")
        AppFlow.tap(screen, FEEDBACK)
        // Tapping the feedback row must start a view intent whose address carries the seeded
        // network and user ids as query parameters.
        val form = AppFlow.nextStarted(screen)
        assertEquals(Intent.ACTION_VIEW, form.action)
        val url = form.data!!
        assertEquals("app-feedback.typeform.example", url.host)
        assertEquals("n-acme", url.getQueryParameter("networkeid"))
        assertEquals("u-ann", url.getQueryParameter("usereid"))
    }

    @Test
    fun drilldownListsAllResultsOfOneType() {
        AppFlow.openMain()
        // The detail screen is started straight from its own intent, with the news type and the
        // query, without going through the search screen.
        val screen = AppFlow.show<GlobalSearchDetailActivity>(
            GlobalSearchDetailActivity.getIntent(AppFlow.app, SearchItemUiModel.SearchItemType.NEWS, "coffee"))
        AppFlow.waitForText(screen, "New coffee machines")
    }

    companion object {
        private const val FEEDBACK = "Not what you are looking for?"
    }
}
