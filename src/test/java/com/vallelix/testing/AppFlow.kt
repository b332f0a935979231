package com.vallelix.testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.vallelix.VallelixApplication
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.ui.models.Message
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SamlLoginActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import com.vallelix.ui.activities.more.navigation.MoreMenuNavigationActivity
import nl.vallelix.socrates.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What a user does to reach a screen and what they read and tap on it: the app's own steps, run on Robolectric's main looper. */
object AppFlow {
    val app: VallelixApplication get() = RuntimeEnvironment.getApplication() as VallelixApplication

    /** Runs the main looper until [condition] holds; background work (the app's I/O scheduler) runs meanwhile. */
    fun idleUntil(what: String, timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** The activity the given one started next, waiting for it. */
    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        idleUntil("an activity started by ${activity.javaClass.simpleName}") {
            next = shadowOf(activity).nextStartedActivity
            next != null
        }
        return next!!
    }

    /** Types the credentials into the sign-in screen and presses its button; returns the screen. */
    fun submitSignIn(user: String, password: String): SamlLoginActivity {
        val login = Robolectric.buildActivity(SamlLoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.loginUsernameView).setText(user)
        login.findViewById<EditText>(R.id.loginPasswordView).setText(password)
        login.findViewById<View>(R.id.loginButton).performClick()
        return login
    }

    /**
     * Signs [user] in and taps the network named [network] on the network list, as a user does (the list stores the
     * networks and their toggles); returns the main screen that picking opens.
     */
    fun openMain(network: String = "Acme Corporation", user: String = "ann", password: String = "vallelix"): MainActivity {
        val select = show<SelectNetworkActivity>(nextStarted(submitSignIn(user, password)))
        val list = select.findViewById<RecyclerView>(R.id.networksRecyclerView)
        idleUntil("the network list") { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        val position = (0 until list.adapter!!.itemCount).first { row -> texts(list.findViewHolderForAdapterPosition(row)!!.itemView).any { network in it } }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return show(nextStarted(select))
    }

    /** Every fragment of [activity], nested ones included. */
    fun fragments(activity: FragmentActivity): List<Fragment> = fragments(activity.supportFragmentManager.fragments)

    private fun fragments(list: List<Fragment>): List<Fragment> = list.flatMap { listOf(it) + fragments(it.childFragmentManager.fragments) }

    /** Measures and lays out [activity]'s window at a full screen's size, so lists loaded late get their rows. */
    fun layOut(activity: Activity) {
        val size = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        activity.window.decorView.let { it.measure(size, size); it.layout(0, 0, 1920, 1920) }
    }

    /** All shown views under [view], depth first. */
    fun views(view: View): Sequence<View> = when {
        view.visibility != View.VISIBLE -> emptySequence()
        view is ViewGroup -> sequenceOf(view) + (0 until view.childCount).asSequence().flatMap { views(view.getChildAt(it)) }
        else -> sequenceOf(view)
    }

    inline fun <reified T : View> find(view: View, test: (T) -> Boolean = { true }): T? =
        views(view).filterIsInstance<T>().firstOrNull(test)

    /** The texts of every text view shown under [view]. */
    fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }.toList()

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** Waits until [activity] shows a text containing [text]. */
    fun waitForText(activity: Activity, text: String, timeoutMillis: Long = 30_000) = find(activity, text, timeoutMillis)

    /** The text view showing [text] (whole, else as a part), once the screen shows it; lists are laid out meanwhile. */
    fun find(activity: Activity, text: String, timeoutMillis: Long = 30_000): TextView {
        var found: TextView? = null
        var n = 0
        idleUntil("\"$text\" on ${activity.javaClass.simpleName}: ${texts(activity)}", timeoutMillis) {
            if (n++ % 20 == 19) activity.window.decorView.let { it.measure(0, 0); it.layout(0, 0, 1080, 1920) }
            val shown = views(activity.window.decorView).filterIsInstance<TextView>().toList()
            found = shown.firstOrNull { it.text.toString() == text } ?: shown.firstOrNull { it.text.contains(text) }
            found != null
        }
        return found!!
    }

    /** Taps the nearest clickable view around the shown text [text], once the screen shows it. */
    fun tap(activity: Activity, text: String) {
        var view: View? = find(activity, text)
        while (view != null && !view.isClickable) view = view.parent as? View
        checkNotNull(view) { "nothing to tap around \"$text\"" }.performClick()
    }

    /** Types [query] into the screen's search field, waits past the screens' typing debounce (main looper clock), then submits it. */
    fun search(activity: Activity, query: String) {
        var item: MenuItem? = null
        idleUntil("a search item on ${activity.javaClass.simpleName}") {
            item = views(activity.window.decorView).filterIsInstance<Toolbar>()
                .flatMap { bar -> (0 until bar.menu.size()).asSequence().map { bar.menu.getItem(it) } }
                .firstOrNull { it.isVisible && it.actionView is SearchView }
            item != null
        }
        item!!.expandActionView()
        val field = item!!.actionView as SearchView
        field.setQuery(query, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        field.setQuery(query, true)
    }

    /**
     * Waits until the app's emitter socket has subscribed [channel] on the emitter server, so that an event the server
     * sends from now on reaches the app (sockets of earlier tests in this process don't count).
     */
    fun awaitSubscribed(channel: String) = idleUntil("$channel subscribed by the app's socket") {
        val socket = PlatformFlow.field(app.emitterSocket, "socket") as io.socket.client.Socket?
        val id = socket?.id()
        id != null && PlatformFlow.emitterServer.getRoomOperations(channel).clients.any { it.sessionId.toString() == id }
    }

    /** The view of [eid]'s tile on [main]'s timeline, once the timeline lists it (scrolled to it first). */
    fun tileView(main: MainActivity, eid: String): View {
        val list = main.supportFragmentManager.findFragmentByTag(R.id.timelineScreen.toString())!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        fun position() = (list.adapter as DelegatableAdapter).items.indexOfFirst { (it as Message).eid == eid }
        idleUntil("$eid on the timeline") { position() >= 0 }
        list.scrollToPosition(position())
        var holder: RecyclerView.ViewHolder? = null
        idleUntil("the tile of $eid laid out") { list.findViewHolderForAdapterPosition(position()).also { holder = it } != null }
        return holder!!.itemView
    }

    /** Builds and shows [T] for [intent] (its own start intent by default). */
    inline fun <reified T : Activity> show(intent: Intent = Intent(app, T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Opens the More tab of [main]; returns its view. */
    fun more(main: MainActivity): View {
        main.findViewById<BottomNavigationView>(R.id.mainBottomNavigation).selectedItemId = R.id.moreMenuScreen
        return main.supportFragmentManager.findFragmentByTag(R.id.moreMenuScreen.toString())!!.requireView()
    }

    /** Taps the entry [title] of the More menu, once shown; returns the screen it opens. */
    fun openFromMore(main: MainActivity, title: String): MoreMenuNavigationActivity {
        val view = more(main)
        var menu: android.view.Menu? = null
        idleUntil("\"$title\" in the More menu") {
            menu = find<NavigationView>(view)?.menu
            menu?.let { m -> (0 until m.size()).any { m.getItem(it).title == title && m.getItem(it).isVisible } } == true
        }
        menu!!.performIdentifierAction((0 until menu!!.size()).map(menu!!::getItem).first { it.title == title }.itemId, 0)
        return show(nextStarted(main))
    }

    /** Taps the toolbar item [id] of [activity], once its menu shows it. */
    fun tapMenuItem(activity: Activity, id: Int) {
        var bar: Toolbar? = null
        idleUntil("menu item $id on ${activity.javaClass.simpleName}") {
            bar = views(activity.window.decorView).filterIsInstance<Toolbar>().firstOrNull { it.menu.findItem(id)?.isVisible == true }
            bar != null
        }
        bar!!.menu.performIdentifierAction(id, 0)
    }
}
