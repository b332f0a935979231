/*
 * Checks which options a timeline tile offers and what they do, and which compose actions the main
 * screen offers. Updates are posted through TimelineBackend before main is opened, so they are in
 * the timeline's first load. openOptions taps a tile's options button and reads the MessageOption
 * items from the sheet once it has any. The delete test follows the sheet through the confirmation
 * dialog to the timeline and the backend. The compose test reads the FabState that the bridge view
 * model publishes for the timeline screen.
 */
package com.vallelix.ui.fragments.options.message

import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.TimelineBackend
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.models.Message
import com.vallelix.usecase.OptionType
import com.vallelix.ui.view.FabAction
import com.vallelix.ui.view.FabState
import com.vallelix.viewmodel.FragmentBridgeViewModel
import androidx.lifecycle.ViewModelProvider
import nl.vallelix.socrates.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog

@RunWith(AppTestRunner::class)
class MessageActionsTest {
    /**
     * Set by each test after it has posted, since the activity must open after the data exists.
     */
    private lateinit var main: MainActivity

    private val timeline: RecyclerView
        get() = main.supportFragmentManager.findFragmentByTag(R.id.timelineScreen.toString())!!.requireView().findViewById(R.id.recyclerView)

    /**
     * Every adapter item is cast to Message, so the timeline must hold only messages when this is
     * read.
     */
    private fun shown() = (timeline.adapter as DelegatableAdapter).items.map { (it as Message).eid }

    /** Taps the options button of the tile of [eid] and returns the options the sheet lists. */
    private fun openOptions(eid: String): List<MessageOption> {
        AppFlow.tileView(main, eid).findViewById<View>(R.id.headerOptionsCompatImageButton).performClick()
        var sheet: MessageOptionsFragment? = null
        // The sheet counts as open only once its list has items, so the options returned come from
        // a sheet that has filled its list.
        AppFlow.idleUntil("the options sheet") {
            sheet = main.supportFragmentManager.findFragmentByTag(MessageOptionsFragment.TAG) as MessageOptionsFragment?
            (((sheet?.view as RecyclerView?)?.adapter as DelegatableAdapter?)?.items?.size ?: 0) > 0
        }
        return ((sheet!!.view as RecyclerView).adapter as DelegatableAdapter).items.map { it as MessageOption }
    }

    /** The options sheet offers edit and delete on an own update, only delete to an admin on another's; delete asks first. */
    @Test
    fun optionsFollowOwnershipAndDeleteIsConfirmed() {
        val bobs = TimelineBackend.postUpdate("Bob's to keep", user = "bob")
        val eid = TimelineBackend.postUpdate("Mine to manage")
        main = AppFlow.openMain()
        val others = openOptions(bobs).map { it.optionType }
        assertTrue(others.toString(), OptionType.DELETE in others && OptionType.EDIT !in others)
        (main.supportFragmentManager.findFragmentByTag(MessageOptionsFragment.TAG) as MessageOptionsFragment).dismiss()
        // The old sheet must be gone before the next openOptions, or its tag lookup could return
        // it.
        AppFlow.idleUntil("the sheet closed") { main.supportFragmentManager.findFragmentByTag(MessageOptionsFragment.TAG) == null }

        val own = openOptions(eid)
        // containsAll allows further options; only these four must be present on an own update.
        assertTrue(own.map { it.optionType }.containsAll(listOf(OptionType.EDIT, OptionType.DELETE, OptionType.PIN, OptionType.NOTIFICATIONS_OFF)))
        val sheet = main.supportFragmentManager.findFragmentByTag(MessageOptionsFragment.TAG)!!.view as RecyclerView
        val delete = own.indexOfFirst { it.optionType == OptionType.DELETE }
        // Measured and laid out 3000 pixels tall so the delete row has a bound view holder.
        sheet.measure(0, 0)
        sheet.layout(0, 0, 1000, 3000)
        sheet.findViewHolderForAdapterPosition(delete)!!.itemView.performClick()
        // Deleting asks first: the dialog must be showing before its positive button is pressed.
        AppFlow.idleUntil("the confirmation") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.idleUntil("the update deleted") { eid !in shown() }
        // The backend no longer returns the message; runCatching turns the thrown error into a
        // failed result.
        assertTrue(runCatching { TimelineBackend.message(eid) }.isFailure)
    }

    /** The timeline, which shows no translation, offers no Translate on an update (its detail does). */
    @Test
    fun timelineOffersNoTranslate() {
        val eid = TimelineBackend.postUpdate("Tot morgen bij de koffie", user = "bob")
        main = AppFlow.openMain()
        val options = openOptions(eid).map { it.optionType }
        assertTrue(options.toString(), OptionType.NOTIFICATIONS_ON in options && OptionType.TRANSLATE !in options)
    }

    /** A plain member sees no edit, delete or pin on another member's update. */
    @Test
    fun memberCannotManageAnothersUpdate() {
        main = AppFlow.openMain("Hiking Club")
        val options = openOptions("m-club").map { it.optionType }
        // UNPIN is included so that the option offered on a pinned update counts as managing too.
        assertFalse(options.toString(), options.any { it in setOf(OptionType.EDIT, OptionType.DELETE, OptionType.PIN, OptionType.UNPIN) })
        assertTrue(options.toString(), OptionType.NOTIFICATIONS_ON in options)
    }

    /** Without the news permission (a plain member of the club) the compose button offers no news; polls come from a group she may poll in. */
    @Test
    fun composeButtonHidesTypesWithoutPermission() {
        main = AppFlow.openMain("Hiking Club")
        var state: FabState? = null
        // The observer stores the timeline screen's fabState from each navigation configuration it
        // receives.
        ViewModelProvider(main, main.viewModelsFactory)[FragmentBridgeViewModel::class.java]
            .observeNavigationConfiguration(main) { state = it[R.id.timelineScreen]?.fabState }
        // The wait ends only on a state other than null and NONE.
        AppFlow.idleUntil("the compose button configured") { state != null && state != FabState.NONE }
        // A MULTIPLE state gives its actions; any other state is cast to SINGLE and wrapped in a
        // list, and any further subtype makes that cast throw.
        val actions = (state as? FabState.MULTIPLE)?.actions ?: listOf((state as FabState.SINGLE).action)
        assertTrue(actions.toString(), FabAction.UPDATE in actions && FabAction.POLL in actions && FabAction.NEWS !in actions)
    }
}
