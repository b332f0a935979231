/*
 * Shows the settings menu, whose labels open the profile, privacy, notification and event-reminder
 * screens, or hand the legal screen to the host activity. Dependencies are injected on attach, and
 * the host must implement Listener. Once the view exists, the stored network id decides the path.
 * With an id, the legal label shows only if the network has legal documents, the events label
 * follows a feature-toggle stream, and a screen configuration goes to the shared bridge view
 * model. Without one, the user is sent elsewhere. The toggle subscription lives in disposables and
 * is cleared when the view is destroyed.
 */
package com.vallelix.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.ViewUtils
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.activities.settings.notification.NotificationSettingsActivity
import com.vallelix.ui.activities.settings.privacy.PrivacySettingsActivity
import com.vallelix.ui.activities.settings.user.ProfileSettingsActivity
import com.vallelix.ui.fragments.settings.eventreminders.DefaultEventReminderSettingsActivity
import com.vallelix.ui.view.FabState
import com.vallelix.usecase.GetNetworkUseCase
import com.vallelix.util.Logger
import com.vallelix.util.NavigationUtils
import com.vallelix.util.plusAssign
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel

import dagger.android.support.AndroidSupportInjection

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

import javax.inject.Inject

import nl.vallelix.socrates.R

class SettingsFragment : Fragment(), View.OnClickListener {

    companion object {
        @JvmField
        val FULL_TAG = SettingsFragment::class.java.name
    }

    /**
     * The host context must implement this, or onAttach throws.
     */
    interface Listener {
        fun openLegalScreen()
    }

    private var listener: Listener? = null

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var getNetworkUseCase: GetNetworkUseCase

    @Inject
    lateinit var featureToggleRepository: FeatureToggleRepository

    /**
     * Set only in onViewCreated when a stored network id exists; every onClick branch except legal
     * passes it on.
     */
    private lateinit var networkEid: String

    /**
     * Stays null unless the host activity implements BridgeViewModel, so configuration updates go
     * through a safe call.
     */
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null

    private val disposables = CompositeDisposable()

    override fun onAttach(context: Context) {
        // Injection comes before super.onAttach, so the @Inject fields are set before the rest of
        // the lifecycle runs.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)

        // A host that is not a Listener fails here at once, not later when the legal label is
        // tapped.
        listener = context as? Listener
            ?: throw RuntimeException("context must be instance of SettingsFragment.Listener")
    }

    override fun onDetach() {
        // Dropping the reference means the detached fragment no longer holds the activity, and
        // openLegalScreen does nothing.
        listener = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs first, so fragmentBridgeViewModel is ready for the configuration update below.
        initViewModel()

        // The fragment is the single click listener, and onClick dispatches by comparing the
        // clicked view with these same labels.
        requireView().findViewById<TextView>(R.id.profileLabel).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.privacyLabel).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.notificationsLabel).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.eventsLabel).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.legalLabel).setOnClickListener(this)

        val color = requireContext().getColorCompat(R.color.grey)
        ViewUtils.tintCompoundDrawableOnLollipop(requireView().findViewById(R.id.profileLabel), color)
        ViewUtils.tintCompoundDrawableOnLollipop(requireView().findViewById(R.id.privacyLabel), color)
        ViewUtils.tintCompoundDrawableOnLollipop(requireView().findViewById(R.id.notificationsLabel), color)
        ViewUtils.tintCompoundDrawableOnLollipop(requireView().findViewById(R.id.eventsLabel), color)
        ViewUtils.tintCompoundDrawableOnLollipop(requireView().findViewById(R.id.legalLabel), color)

        val networkEid = sharedStorageUtils.networkEid
        if (networkEid != null) {
            this.networkEid = networkEid
            val network = getNetworkUseCase.getNetwork(networkEid)
            val legalLabel = requireView().findViewById<TextView>(R.id.legalLabel)
            // A missing network (null) hides the label, just as a network without legal documents
            // does.
            ViewUtils.setVisible(legalLabel, network != null && network.hasLegalDocuments())
            // Event reminder settings are only shown while the feature toggle is on
            val disposable = featureToggleRepository.observeCombinedToggles()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                                   // Each emission sets the events label's visibility again, on
                                   // the main thread because of observeOn; errors are only logged.
                                   ViewUtils.setVisible(requireView().findViewById<TextView>(R.id.eventsLabel), it.eventReminders)
                               },
                               { Logger.reportWarning("SettingsFragment", "Failed to observe feature toggles", it) })
            // Kept in disposables so onDestroyView cancels it and no later emission calls
            // requireView on a destroyed view.
            disposables += disposable

            // Publishes this screen's title and layout settings under the settingsScreen id, only
            // when the bridge view model exists.
            fragmentBridgeViewModel?.updateActivityConfiguration(R.id.settingsScreen, getActivityConfiguration())
        } else {
            // With no network id the screen has nothing to show, so it navigates away and logs a
            // warning with an exception for the stack trace.
            NavigationUtils.openSelectNetworkOrMainActivity(requireActivity())
            Logger.reportWarning("SettingsFragment", "No networkEid in settings fragment",
                                 IllegalStateException("No networkEid in settings fragment"))
        }
    }

    override fun onDestroyView() {
        // clear disposes the current subscriptions but leaves the container usable for the next
        // view, unlike dispose.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onClick(view: View) {
        // Branches match by View equality, which is identity, so only the exact label instance
        // triggers its screen; other views are ignored.
        when (view) {
            requireView().findViewById<TextView>(R.id.profileLabel) -> startActivity(
                ProfileSettingsActivity.getStartIntent(context, networkEid)
            )

            requireView().findViewById<TextView>(R.id.notificationsLabel) -> startActivity(NotificationSettingsActivity.newIntent(requireContext(), networkEid))
            requireView().findViewById<TextView>(R.id.privacyLabel) -> startActivity(PrivacySettingsActivity.getStartIntent(requireContext(), networkEid))
            requireView().findViewById<TextView>(R.id.eventsLabel) -> startActivity(DefaultEventReminderSettingsActivity.newIntent(requireContext(), networkEid))
            requireView().findViewById<TextView>(R.id.legalLabel) -> openLegalScreen()
        }
    }

    private fun openLegalScreen() {
        listener?.openLegalScreen()
    }

    private fun initViewModel() {
        val activity = requireActivity()
        // Scoped to the activity, so this fragment gets the same FragmentBridgeViewModel instance
        // as the activity and its other fragments.
        val viewModelProvider = ViewModelProvider(activity, viewModelsFactory)
        if (activity is BridgeViewModel) {
            fragmentBridgeViewModel = viewModelProvider[FragmentBridgeViewModel::class.java]
        }
    }

    private fun getActivityConfiguration() =
        ActivityConfiguration(getString(R.string.MENU_ITEM_SETTINGS), 4f, FabState.NONE, false)
}
