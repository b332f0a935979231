package com.vallelix.testing

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SelectNetworkActivity

/** What a user reads and taps on a screen (t-more's areas). */
object MoreScreens {
    /**
     * Signs ann in and picks [network] on the network list, as a user does (the list stores the networks), then
     * opens the main screen that picking starts.
     */
    fun openMain(network: String = "Acme Corporation"): MainActivity {
        val select = AppFlow.show<SelectNetworkActivity>(AppFlow.nextStarted(AppFlow.submitSignIn("ann", "vallelix")))
        tap(select, network)
        return AppFlow.show(AppFlow.nextStarted(select))
    }

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** Waits until [activity] shows a text containing [text]. */
    fun waitForText(activity: Activity, text: String, timeoutMillis: Long = 30_000) =
        AppFlow.idleUntil("\"$text\" on ${activity.javaClass.simpleName}; shown: ${texts(activity)}", timeoutMillis) {
            texts(activity).any { it.contains(text) }
        }

    /** All shown views under [view], depth first. */
    fun views(view: View): Sequence<View> = when {
        !view.isShown -> emptySequence()
        view is ViewGroup -> sequenceOf(view) + (0 until view.childCount).asSequence().flatMap { views(view.getChildAt(it)) }
        else -> sequenceOf(view)
    }

    inline fun <reified T : View> find(view: View, test: (T) -> Boolean = { true }): T? =
        views(view).filterIsInstance<T>().firstOrNull(test)

    /** Taps the shown text [text] (the nearest clickable view holding it), once it is shown. */
    fun tap(activity: Activity, text: String) {
        waitForText(activity, text)
        var view: View? = find<TextView>(activity.window.decorView) { it.text.toString().contains(text) }
        while (view != null && !view.isClickable) view = view.parent as? View
        checkNotNull(view) { "nothing to tap around \"$text\"" }.performClick()
    }

    /** Types [query] into the screen's search field and submits it. */
    fun search(activity: Activity, query: String) {
        var item: MenuItem? = null
        AppFlow.idleUntil("a search item on ${activity.javaClass.simpleName}") {
            item = views(activity.window.decorView).filterIsInstance<Toolbar>()
                .flatMap { bar -> (0 until bar.menu.size()).asSequence().map { bar.menu.getItem(it) } }
                .firstOrNull { it.isVisible && it.actionView is SearchView }
            item != null
        }
        item!!.expandActionView()
        (item!!.actionView as SearchView).setQuery(query, true)
    }
}
