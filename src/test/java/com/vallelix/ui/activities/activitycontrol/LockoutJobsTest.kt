/*
 * Robolectric tests of the activity-control lockout: one drives the lockout statement screen until
 * it is accepted, and the other watches the lockout state from checkIsUserLockedOutUseCase while
 * the lockout repository's usage and acceptance flags change. Both start with openMain so that a
 * user is signed in and the app's repositories are live, and they read the state back from
 * lockoutRepository and the use case stream, not from the backend.
 */
package com.vallelix.ui.activities.activitycontrol

import android.view.View
import android.widget.CheckBox
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.usecase.LockoutModel
import nl.vallelix.socrates.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class LockoutJobsTest {
    @Test
    fun statementMustBeReadBeforeItIsAcceptedAndTheScreenCloses() {
        AppFlow.openMain()
        val screen = AppFlow.show<LockoutActivity>(LockoutActivity.getIntent(AppFlow.app, "n-acme", "u-ann"))
        AppFlow.waitForText(screen, "Healthy use of Acme Connect")
        val accept = screen.findViewById<View>(R.id.lockoutStatementAcceptButton)
        // Accept starts disabled until the checkbox is ticked.
        assertFalse(accept.isEnabled)
        // Back is ignored while the statement is unaccepted, so the screen stays open.
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        screen.findViewById<CheckBox>(R.id.lockoutStatementCheckbox).performClick()
        AppFlow.idleUntil("accept enabled") { accept.isEnabled }
        accept.performClick()
        AppFlow.idleUntil("the lockout screen closed") { screen.isFinishing }
        assertTrue(AppFlow.app.lockoutRepository.observeLockout().blockingFirst().isStatementAccepted)
    }

    @Test
    fun usageOverTheLimitLocksOutUntilTheStatementIsAccepted() {
        AppFlow.openMain()
        val app = AppFlow.app
        var last: LockoutModel? = null
        // The subscription keeps last at the newest emitted model, which the waits below read.
        app.checkIsUserLockedOutUseCase.execute().subscribe { last = it }
        AppFlow.idleUntil("the lockout state of ann") { last?.userEid == "u-ann" }
        assertFalse(last!!.isUserLockedOut)

        // the usage report comes in over the one the app fetched when it came to the foreground
        AppFlow.idleUntil("locked out") {
            // Set again on every poll, so the flag survives being overwritten by that report.
            app.lockoutRepository.setDailyUsageExceed(true)
            last!!.isUserLockedOut
        }
        // Accepting the statement alone lifts the lockout while usage stays exceeded.
        app.lockoutRepository.setActivityStatementAccepted(true)
        AppFlow.idleUntil("lockout lifted") { !last!!.isUserLockedOut }
    }
}
