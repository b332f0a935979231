/*
 * Subclasses supply a list of pages; each page's fragment is added once, tagged with its index,
 * and switching pages hides the others instead of removing them, so each page keeps its state. A
 * fragment lifecycle callback hands each listener page a receiver bound to its index.
 * Configurations pushed through those receivers are stored per index and applied to the compose
 * button and app bar only for the current page. The current index survives recreation through the
 * saved state, and showOnUi runs a Single whose subscription ends with the activity.
 */
package com.vallelix.ui.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.ui.fragments.TimelineFragment
import com.vallelix.ui.models.GroupMembershipTileUiModel
import com.vallelix.ui.view.FabAction
import com.vallelix.ui.view.FabState
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.UiUtils
import com.vallelix.util.unsafeLazy
import com.vallelix.util.plusAssign
import dagger.android.AndroidInjection
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_fragment_container.*
import nl.vallelix.socrates.R

/**
 * A toolbar over one or more pages (tabs when there are several) and a compose button. Pages that
 * are SimpleFragmentContainerActionListeners get a receiver for their configuration once their
 * view exists; only the shown page drives the compose button and the toolbar elevation.
 */
abstract class SimpleFragmentContainerActivity : AppCompatActivity(), TimelineFragment.PinnedMessageListener {

    /**
     * title is the tab's string resource; create is called only when no fragment with this page's
     * index tag exists yet.
     */
    class Page(@StringRes val title: Int, val create: () -> Fragment)

    @Inject
    @field:IoScheduler
    lateinit var ioScheduler: Scheduler

    @Inject
    @field:UiScheduler
    lateinit var uiScheduler: Scheduler

    private val disposables = CompositeDisposable()
    /**
     * Read on first use; a missing extra throws instead of carrying on without a network.
     */
    protected val networkEid: String by unsafeLazy { requireNotNull(intent.getStringExtra(NETWORK_EID)) }
    /**
     * Last configuration each page pushed, keyed by page index; a page that has pushed none has no
     * entry.
     */
    private val configurations = HashMap<Int, ActivityConfiguration>()
    /**
     * Index of the shown page; saved under KEY_PAGE and used to find the fragment that receives
     * compose button clicks.
     */
    private var current = 0

    protected abstract fun createPages(): List<Page>

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        setSupportActionBar(containerToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, containerToolbar)
        // Registered before any page is added, so it also sees fragments the system restores after
        // recreation; false limits it to this manager's fragments, not their children.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                // Only fragments tagged with a page index count; any other fragment has no numeric
                // tag and is skipped.
                val index = f.tag?.toIntOrNull() ?: return
                (f as? SimpleFragmentContainerActionListener)?.onUpdateRequired(receiverFor(index))
            }
        }, false)

        val pages = createPages()
        current = savedInstanceState?.getInt(KEY_PAGE) ?: 0
        if (pages.size > 1) {
            containerTabs.setVisible(true)
            // Tabs are added unselected and the saved tab is selected before the listener is
            // attached, so neither step calls showPage; the call below shows the page once.
            pages.forEach { containerTabs.addTab(containerTabs.newTab().setText(it.title), false) }
            containerTabs.getTabAt(current)?.select()
            containerTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) = showPage(pages, tab.position)
                override fun onTabUnselected(tab: TabLayout.Tab) = Unit
                override fun onTabReselected(tab: TabLayout.Tab) = Unit
            })
        }
        // Runs for single-page screens too, where the tabs stay hidden.
        showPage(pages, current)
        containerFab.setOnClickListener { onFabClicked() }
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    /** Runs the call off the main thread and hands its value to the screen; a failure is shown. */
    protected fun <T : Any> Single<T>.showOnUi(onSuccess: (T) -> Unit) {
        // Kept in disposables, so onDestroy cancels any call still running.
        disposables += subscribeOn(ioScheduler).observeOn(uiScheduler)
            .subscribe(onSuccess) { ErrorHandler.handleError(this@SimpleFragmentContainerActivity, it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_PAGE, current)
    }

    protected fun setSubtitle(text: CharSequence?) {
        containerSubtitle.text = text
        // A null or blank subtitle hides the line.
        containerSubtitle.setVisible(!text.isNullOrBlank())
    }

    private fun showPage(pages: List<Page>, index: Int) {
        current = index
        val transaction = supportFragmentManager.beginTransaction()
        pages.indices.filter { it != index }
            .mapNotNull { supportFragmentManager.findFragmentByTag(it.toString()) }
            .forEach { transaction.hide(it) }
        val existing = supportFragmentManager.findFragmentByTag(index.toString())
        // Adding only on a page's first visit keeps one fragment per index for the activity's
        // lifetime.
        if (existing != null) transaction.show(existing) else transaction.add(R.id.containerFrame, pages[index].create(), index.toString())
        // commitNow applies the change before returning, so later lookups by tag, such as in
        // onFabClicked, find the fragment.
        transaction.commitNow()
        // A page that has not pushed a configuration gets null, which hides the compose button and
        // leaves the elevation as it was.
        applyConfiguration(configurations[index])
    }

    private fun receiverFor(index: Int) = object : ActivityConfigurationReceiver {
        override fun update(configuration: ActivityConfiguration) {
            configurations[index] = configuration
            // A page that is not shown only stores its configuration; showPage applies it when
            // that page comes up.
            if (index == current) applyConfiguration(configuration)
        }
    }

    private fun applyConfiguration(configuration: ActivityConfiguration?) {
        // The button shows only for a known state other than NONE.
        containerFab.setVisible(configuration != null && configuration.fabState != FabState.NONE)
        configuration ?: return
        ViewCompat.setElevation(containerAppBar, UiUtils.convertDpsToPixels(this, configuration.toolbarElevation).toFloat())
    }

    private fun onFabClicked() {
        val listener = supportFragmentManager.findFragmentByTag(current.toString()) as? SimpleFragmentContainerActionListener ?: return
        // SINGLE forwards its one action; MULTIPLE opens a menu whose item ids are positions in
        // actions, so the second item has id 1 and is read back as actions[1].
        when (val fabState = configurations[current]?.fabState) {
            is FabState.SINGLE -> listener.onFabClicked(fabState.action)
            is FabState.MULTIPLE -> PopupMenu(this, containerFab).apply {
                // FAB_LABELS needs an entry for every action a page puts in MULTIPLE, since
                // getValue throws for a missing key.
                fabState.actions.forEachIndexed { index, action -> menu.add(Menu.NONE, index, index, FAB_LABELS.getValue(action)) }
                setOnMenuItemClickListener {
                    listener.onFabClicked(fabState.actions[it.itemId])
                    true
                }
            }.show()
            else -> Unit
        }
    }

    /** A group-membership tile opens that group. */
    override fun onPinnedMessageClicked(message: GroupMembershipTileUiModel) {
        startActivity(GroupActivity.getStartIntent(this, networkEid, message.eid))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val NETWORK_EID = "NETWORK_EID"
        private const val KEY_PAGE = "page"

        private val FAB_LABELS = mapOf(
            FabAction.UPDATE to R.string.FAB_UPDATE,
            FabAction.POLL to R.string.FAB_POLL,
            FabAction.NEWS to R.string.FAB_NEWS,
            FabAction.PRIVATE to R.string.FAB_PRIVATE
        )
    }
}
