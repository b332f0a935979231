/*
 * Exercises group screens: the all-groups list, group search, a group's page and options, the
 * organization tabs and group names in tile headers. Small helpers find the shown
 * GroupsListFragment that holds a given name and read its GroupItemUiModel rows. Other helpers tap
 * a row or its membership control after forcing layout, confirm the latest dialog and read the
 * signed-in user's role from the backend. Many tests wait on screen state and backend state
 * together, so a change that shows on screen without reaching the backend, or the reverse, fails
 * the wait.
 */
package com.vallelix.ui.fragments.groups

import android.app.Activity
import com.vallelix.testing.TimelineBackend
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.testing.AppFlow
import com.vallelix.testing.AppTestRunner
import com.vallelix.testing.PlatformFlow
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.ui.activities.RecipientListActivity
import com.vallelix.ui.activities.more.navigation.MoreMenuNavigationActivity
import com.vallelix.ui.activities.more.navigation.Navigation
import com.vallelix.ui.activities.users.SearchActivity
import com.vallelix.ui.fragments.GroupsListFragment
import com.vallelix.ui.fragments.options.group.GroupOptionsFragment
import com.vallelix.ui.fragments.TimelineFragment
import com.vallelix.ui.models.GroupItemUiModel
import com.vallelix.ui.models.MembershipType
import nl.vallelix.socrates.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import nl.vallelix.vallelix.R as AppR

@RunWith(AppTestRunner::class)
class GroupJobsTest {

    /**
     * Only fragments with a view are kept, since a list fragment without a view has no rows to
     * read.
     */
    private fun lists(activity: FragmentActivity) = AppFlow.fragments(activity).filterIsInstance<GroupsListFragment>().filter { it.view != null }

    private fun recycler(list: GroupsListFragment) = list.requireView().findViewById<RecyclerView>(AppR.id.recyclerView)

    private fun rows(list: GroupsListFragment) = (recycler(list).adapter as DelegatableAdapter).items.filterIsInstance<GroupItemUiModel>()

    /** The shown list holding the group named [name]. */
    private fun listWith(activity: FragmentActivity, name: String): GroupsListFragment {
        var found: GroupsListFragment? = null
        AppFlow.idleUntil("a group list with $name") {
            // The window is laid out 1080 by 1920 on each pass, so lists added since the last pass
            // get views and bound rows.
            activity.window.decorView.let { it.measure(0, 0); it.layout(0, 0, 1080, 1920) }
            // The first shown list with a row of that name wins; on screens with several lists, a
            // name found in only one of them picks that list.
            found = lists(activity).firstOrNull { list -> rows(list).any { it.name == name } }
            found != null
        }
        // Non-null here, since the wait only ends once a list was found.
        return found!!
    }

    private fun row(list: GroupsListFragment, name: String) = rows(list).first { it.name == name }

    private fun tapMembership(list: GroupsListFragment, name: String) {
        val position = rows(list).indexOfFirst { it.name == name }
        // Laid out 5000 pixels tall so rows far down are bound too; an unknown name gives position
        // -1, and the !! throws.
        val view = recycler(list).apply { measure(0, 0); layout(0, 0, 1080, 5000) }.findViewHolderForAdapterPosition(position)!!.itemView
        // The tap goes to the membership control, not to the row itself, whose tap opens the group
        // (see openFromList).
        view.findViewById<View>(AppR.id.groupMembershipStatus).performClick()
    }

    /**
     * Presses the positive button of whichever dialog Robolectric saw last; that dialog must be an
     * AlertDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * The role comes from the backend's endUserMetadata; these tests expect none, member or
     * pending.
     */
    private fun role(group: String) = TimelineBackend.api("GET", "networks/n-acme/groups/$group")!!.asJsonObject["endUserMetadata"].asJsonObject["role"].asString

    /** From the list of all groups ann leaves an open group, joins it again, and asks to join a closed one (a membership request). */
    @Test
    fun groupListJoinsLeavesAndRequestsMembership() {
        AppFlow.openMain()
        val screen = AppFlow.show<MoreMenuNavigationActivity>(MoreMenuNavigationActivity.getIntent(AppFlow.app, Navigation.BasicGroups))
        val all = listWith(screen, "Friday football")
        // Starts as a member, so the first tap leaves the group.
        assertEquals(MembershipType.MEMBER, row(all, "Design team").membershipType)

        tapMembership(all, "Design team")
        // Leaving asks for confirmation; joining the open group again below does not, so no
        // confirm follows that tap.
        confirm()
        // Both the backend role and the row's membership type must change before the test moves
        // on.
        AppFlow.idleUntil("ann out of the design team") { role("g-design") == "none" && row(all, "Design team").membershipType == MembershipType.JOIN_GROUP }

        tapMembership(all, "Design team")
        AppFlow.idleUntil("ann back in the design team") { role("g-design") == "member" && row(all, "Design team").membershipType == MembershipType.MEMBER }

        // The closed group offers a request, which after confirmation becomes PENDING_MEMBERSHIP
        // with a pending role.
        assertEquals(MembershipType.REQUEST_MEMBERSHIP, row(all, "Friday football").membershipType)
        tapMembership(all, "Friday football")
        confirm()
        AppFlow.idleUntil("a membership request") { role("g-sports") == "pending" && row(all, "Friday football").membershipType == MembershipType.PENDING_MEMBERSHIP }
    }

    /** A group search lists the matching groups only; a search without matches shows the empty view. */
    @Test
    fun groupSearchFindsMatchesAndShowsNothingFound() {
        AppFlow.openMain()
        val search = AppFlow.show<SearchActivity>(SearchActivity.getGroupsSearchIntent(AppFlow.app, "n-acme"))
        AppFlow.search(search, "football")
        // The same fragment is kept for the second search, so its rows are expected to update in
        // place.
        val results = listWith(search, "Friday football")
        // Exact list equality: any other group in the results fails the wait.
        AppFlow.idleUntil("only the match") { rows(results).map { it.name } == listOf("Friday football") }

        AppFlow.search(search, "no such group at all")
        // Both an empty adapter and a visible empty layout are required.
        AppFlow.idleUntil("the empty search") { rows(results).isEmpty() && results.requireView().findViewById<View>(AppR.id.emptyLayout).visibility == View.VISIBLE }
        assertTrue(AppFlow.texts(search).contains(search.getString(R.string.GENERIC_SEARCH_NOTHING_FOUND)))
    }

    /** Opens the group named [name] from the list of all groups, as a tap on its row does. */
    private fun openFromList(name: String, screen: FragmentActivity = AppFlow.show<MoreMenuNavigationActivity>(MoreMenuNavigationActivity.getIntent(AppFlow.app, Navigation.BasicGroups))): GroupActivity {
        // Board room only serves as a sign that the list has loaded; the row tapped is found by
        // the name passed in.
        val all = listWith(screen, "Board room")
        val position = rows(all).indexOfFirst { it.name == name }
        recycler(all).apply { measure(0, 0); layout(0, 0, 1080, 5000) }.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The group page is the activity the list screen starts next.
        return AppFlow.show(AppFlow.nextStarted(screen))
    }

    /** A group opened from the list shows the group, its timeline and its members. */
    @Test
    fun groupPageShowsTimelineAndMembers() {
        AppFlow.openMain()
        val page = openFromList("Design team")
        // Waiting on the title first keeps the content checks below from running against a page
        // that has not loaded.
        AppFlow.idleUntil("the group's name") { page.title == "Design team" }
        AppFlow.find(page, "First draft of the new logo")
        AppFlow.tap(page, page.getString(R.string.GROUP_MEMBERS))
        AppFlow.find(page, "Carla Smit")
    }

    /** A group ann can't read shows the membership tile instead of its timeline; its button asks for membership, and the tile shows the request. */
    @Test
    fun closedGroupShowsTheMembershipTile() = PlatformFlow.withRecord("groups", "g-board", {}) {
        AppFlow.openMain()
        val page = openFromList("Board room")
        AppFlow.tap(page, page.getString(R.string.GROUP_ACTION_REQUEST_MEMBERSHIP))
        AppFlow.find(page, page.getString(R.string.GROUP_SEARCH_MEMBERSHIP_REQUEST_SUBMITTED_HUD))
        assertEquals("pending", role("g-board"))
        // Requesting membership stays on the group page: no activity is started.
        assertNull(shadowOf(page).nextStartedActivity)
    }

    /** More ▸ Organization shows ann's business unit and department under tabs named by the network's group types. */
    @Test
    fun organizationTabsListTheUnits() {
        val main = AppFlow.openMain()
        // The tab names come from the network's group types, so the local database must hold them
        // before the Organization screen opens.
        AppFlow.idleUntil("the network's group types") { main.dbHandler.getGroupTypes("n-acme").orEmpty().isNotEmpty() }
        val screen = AppFlow.openFromMore(main, "Organization")
        AppFlow.find(screen, "My Business unit")
        AppFlow.find(screen, "My Department")
        // Sales and Finance are checked as rows of a shown group list, not just as text anywhere
        // on screen.
        listWith(screen, "Sales")
        listWith(screen, "Finance")
    }

    private fun notificationsOn() =
        TimelineBackend.api("GET", "networks/n-acme/groups/g-design")!!.asJsonObject["endUserMetadata"].asJsonObject["notificationsEnabled"].asBoolean

    /** The group page's toolbar opens the group's options; turning notifications off reaches the backend. */
    @Test
    fun groupOptionTurnsNotificationsOff() {
        // The same POST is sent again in finally, so it runs however the test ends.
        TimelineBackend.api("POST", "networks/n-acme/groups/g-design/notifications")
        try {
            val main = AppFlow.openMain()
            // Opened from More ▸ Groups here rather than from the default all-groups screen.
            val page = openFromList("Design team", AppFlow.openFromMore(main, "Groups"))
            AppFlow.idleUntil("the group loaded") { page.title == "Design team" }
            AppFlow.tapMenuItem(page, R.id.menu)
            var option: View? = null
            AppFlow.idleUntil("the options sheet") {
                val sheet = page.supportFragmentManager.findFragmentByTag(GroupOptionsFragment.TAG)?.view
                // The sheet's view is laid out on each pass so that its option texts can be found.
                sheet?.apply { measure(0, 0); layout(0, 0, 1080, 1920) }
                option = sheet?.let { AppFlow.find<TextView>(it) { text -> text.text == page.getString(R.string.GROUP_NOTIFICATION_TURN_OFF) } }
                option != null
            }
            // The tap goes to the nearest clickable view, starting at the label and climbing its
            // parents; first throws if none of them is clickable.
            generateSequence(option) { it.parent as? View }.first { it.isClickable }.performClick()
            AppFlow.idleUntil("notifications off on the backend") { !notificationsOn() }
        } finally {
            TimelineBackend.api("POST", "networks/n-acme/groups/g-design/notifications")
        }
    }

    /** Touches [view] where it draws [part] of its text, as a finger does. */
    private fun touchText(view: TextView, part: String) {
        // The middle of part: for Marketing in "Design team, Marketing", indexOf gives 13 and half
        // of 9 is 4, so the offset is 17.
        val offset = view.text.indexOf(part) + part.length / 2
        val line = view.layout.getLineForOffset(offset)
        // x and y add the view's padding because layout coordinates start inside it; y lies
        // halfway between the line's top and bottom.
        val x = view.totalPaddingLeft + view.layout.getPrimaryHorizontal(offset)
        val y = view.totalPaddingTop + (view.layout.getLineTop(line) + view.layout.getLineBottom(line)) / 2f
        // A down and an up at the same point form the tap, so the span drawn at that point
        // receives it.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /** The header of an update addressed to two groups lists both; the one tapped there shows its timeline. */
    @Test
    fun twoGroupHeaderListsBothAndOpensTheTappedGroup() {
        AppFlow.openMain()
        val page = openFromList("Design team")
        var header: TextView? = null
        // The update is the group's oldest, so each pass scrolls the timeline to its last item
        // until that header is bound.
        AppFlow.idleUntil("the two-group update, the group's oldest") {
            page.window.decorView.let { it.measure(0, 0); it.layout(0, 0, 1080, 1920) }
            AppFlow.fragments(page).filterIsInstance<TimelineFragment>().firstOrNull()?.view
                ?.findViewById<RecyclerView>(AppR.id.recyclerView)?.let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
            header = AppFlow.find<TextView>(page.window.decorView) { "Design team, Marketing" in it.text }
            header != null
        }
        // A touch at the second name, not performClick on the view, so the tap lands on that part
        // of the header.
        touchText(header!!, "Marketing")
        val list = AppFlow.show<RecipientListActivity>(AppFlow.nextStarted(page))
        AppFlow.idleUntil("both groups listed: ${AppFlow.texts(list)}") { AppFlow.texts(list).containsAll(listOf("Design team", "Marketing")) }
        AppFlow.tap(list, "Marketing")
        val marketing = AppFlow.show<GroupActivity>(AppFlow.nextStarted(list))
        AppFlow.find(marketing, "Joint review of the spring campaign")
    }

    /** A group's name with markup characters shows in a tile's header as written, and only the name is its tap target. */
    @Test
    fun groupNameWithMarkupShowsAsWrittenInTheHeader() = PlatformFlow.withRecord("groups", "g-design", { it.addProperty("name", "R&D <Design>") }) {
        val eid = TimelineBackend.api("POST", "networks/n-acme/messages", mapOf("type" to "update", "text" to "Mockups are up",
            "recipient" to mapOf("EID" to "g-design", "type" to "group")))!!.asJsonObject["EID"].asString
        try {
            val header = AppFlow.tileView(AppFlow.openMain(), eid).findViewById<TextView>(AppR.id.messageHeaderTextView).text as android.text.Spanned
            // The name must end the header unchanged: neither escaped nor stripped of its markup
            // characters.
            assertTrue(header.toString(), header.endsWith("R&D <Design>"))
            // Picks the first clickable span that does not start at index 0; it must cover the
            // group name alone.
            val recipients = header.getSpans(0, header.length, android.text.style.ClickableSpan::class.java).first { header.getSpanStart(it) > 0 }
            assertEquals("R&D <Design>", header.substring(header.getSpanStart(recipients), header.getSpanEnd(recipients)))
        } finally {
            // The group's page shows its seeded update on the first screen only while the group's timeline stays short.
            TimelineBackend.api("DELETE", "networks/n-acme/messages/$eid")
        }
    }
}
