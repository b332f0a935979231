/*
 * Picks its mode from the SCREEN extra: null hosts DndSettingsFragment in the container, and any
 * other value shows a switch list fed by NotificationSettingsViewModel. In list mode the view
 * model is subscribed for the page and asked to load, and each state it emits sets the title and
 * the adapter items. Taps on switches, sections and the privacy row come back through the item
 * delegate. Sections start another instance of this activity with a different screen and type, or
 * a group settings screen.
 */
package com.vallelix.ui.activities.settings.notification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.ui.fragments.settings.dnd.DndSettingsFragment
import com.vallelix.ui.fragments.settings.notification.DataLoadingListener
import com.vallelix.ui.fragments.settings.notification.group.GroupNotificationSettingsActivity
import com.vallelix.usecase.model.notification.NotificationSettings
import com.vallelix.util.NetworkColorUtils
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_notification_settings.*
import nl.vallelix.socrates.R

/**
 * One page of the notification settings: the overview (push, e-mail, do not disturb), a list of
 * switches with sub-sections, or the do-not-disturb settings. Sections open the next page.
 */
class NotificationSettingsActivity : AppCompatActivity(), Observer<NotificationSettingsState>, TitleListener, DataLoadingListener {

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    /**
     * Set only on list pages; the do-not-disturb mode returns before it is created.
     */
    private lateinit var viewModel: NotificationSettingsViewModel
    private lateinit var networkEid: String
    /**
     * Null on the overview page, where switch changes are then ignored.
     */
    private var settingsType: SettingsType? = null
    private val settingsAdapter = DelegatableAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_settings)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)

        networkEid = requireNotNull(intent.getStringExtra(NETWORK_EID))
        settingsType = intent.getSerializableExtra(SETTINGS_TYPE) as SettingsType?
        val screen = intent.getSerializableExtra(SCREEN) as SettingsScreen?
        if (screen == null) {
            notificationSettingsRecyclerView.setVisible(false)
            container.setVisible(true)
            // Hidden again only in onDataLoaded.
            horizontalProgressBar.setVisible(true)
            // After recreation the fragment manager brings the fragment back itself, so it is
            // added only on a fresh start.
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction().replace(R.id.container, DndSettingsFragment.newInstance(networkEid)).commit()
            }
            return
        }

        // One delegate turns state items into rows and reports switch, section and privacy taps to
        // the three handlers below.
        settingsAdapter.addDelegate(NotificationSettingItemDelegate(::onSwitchChanged, ::onSectionClicked, ::onPrivacyLevelClicked))
        notificationSettingsRecyclerView.layoutManager = LinearLayoutManager(this)
        notificationSettingsRecyclerView.adapter = settingsAdapter

        viewModel = ViewModelProvider(this, viewModelsFactory)[NotificationSettingsViewModel::class.java]
        viewModel.observeUiState(this, this)
        viewModel.subscribe(screen, networkEid, settingsType)
        viewModel.load(settingsType, networkEid)
    }

    override fun onChanged(state: NotificationSettingsState?) {
        state ?: return
        updateTitle(state.title)
        settingsAdapter.setItems(state.items)
        // The error goes to ErrorHandler only when state.error.get returns one for this state.
        state.error.get(state)?.let { ErrorHandler.handleError(this, it) }
    }

    override fun updateTitle(title: String?) {
        supportActionBar?.title = title
    }

    override fun onDataLoaded() {
        horizontalProgressBar.setVisible(false)
    }

    private fun onSwitchChanged(item: NotificationItem, isChecked: Boolean) {
        // Every update needs a type, so without one the switch change is dropped.
        settingsType?.let { viewModel.updateSetting(item, isChecked, it, networkEid) }
    }

    private fun onSectionClicked(section: NotificationSection) {
        val intent = when (section) {
            // Push and e-mail set the type for their pages. Updates, conversations and network
            // inherit the current type, so a push page's sub-pages stay push. DND passes a null
            // screen, which opens the do-not-disturb mode.
            NotificationSection.PUSH_NOTIFICATIONS -> newIntent(this, networkEid, SettingsScreen.PUSH_NOTIFICATIONS, SettingsType.NOTIFICATION)
            NotificationSection.EMAIL_NOTIFICATIONS -> newIntent(this, networkEid, SettingsScreen.EMAIL, SettingsType.EMAIL)
            NotificationSection.DND -> newIntent(this, networkEid, null, null)
            NotificationSection.UPDATES -> newIntent(this, networkEid, SettingsScreen.UPDATES, settingsType)
            NotificationSection.CONVERSATIONS -> newIntent(this, networkEid, SettingsScreen.CONVERSATION, settingsType)
            NotificationSection.NETWORK -> newIntent(this, networkEid, SettingsScreen.NETWORK, settingsType)
            NotificationSection.GROUPS -> GroupNotificationSettingsActivity.ofMyBasicGroups(this, networkEid)
            NotificationSection.BUSINESS_UNITS -> GroupNotificationSettingsActivity.ofMyBusinessUnits(this, networkEid)
            NotificationSection.DEPARTMENTS -> GroupNotificationSettingsActivity.ofMyDepartments(this, networkEid)
        }
        startActivity(intent)
    }

    private fun onPrivacyLevelClicked(current: NotificationSettings.PrivacyLevel) {
        val levels = NotificationSettings.PrivacyLevel.values()
        // Labels are matched to PrivacyLevel.values() by position, so the enum must list exactly
        // three levels in the order high, medium, low.
        val labels = arrayOf(R.string.PRIVACY_HIGH_TITLE, R.string.PRIVACY_MEDIUM_TITLE, R.string.PRIVACY_LOW_TITLE).map(::getString)
        // The current level is checked first; picking index which sends levels[which] and closes
        // the dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.NOTIFICATION_SETTINGS_PRIVACY_TITLE)
            .setSingleChoiceItems(labels.toTypedArray(), levels.indexOf(current)) { dialog, which ->
                viewModel.updatePrivacyLevel(levels[which])
                dialog.dismiss()
            }
            .show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes this page, returning to the one that opened it.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val NETWORK_EID = "NETWORK_EID"
        private const val SCREEN = "SCREEN"
        private const val SETTINGS_TYPE = "SETTINGS_TYPE"

        @JvmStatic
        fun newIntent(context: Context, networkEid: String): Intent = newIntent(context, networkEid, SettingsScreen.NOTIFICATIONS, null)

        /** A null screen shows the do-not-disturb settings. */
        private fun newIntent(context: Context, networkEid: String, screen: SettingsScreen?, type: SettingsType?): Intent =
            Intent(context, NotificationSettingsActivity::class.java)
                .putExtra(NETWORK_EID, networkEid)
                .putExtra(SCREEN, screen)
                .putExtra(SETTINGS_TYPE, type)
    }
}
