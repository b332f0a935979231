/*
 * Shows the About settings screen. onViewCreated wires the click handlers, subscribes to the
 * active-network and feature-toggle streams, fills in the version text and sends a title and fab
 * configuration to the activity through a shared view model. Both Rx subscriptions share one
 * CompositeDisposable that is cleared in onDestroyView, so they last only as long as the view. The
 * network stream caches the support URL in a field that the support click handler reads later. The
 * host activity provides new-features navigation only if it implements the listener interface, and
 * that reference is dropped on detach.
 */
package com.vallelix.ui.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.vallelix.Environment
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleRepository
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.view.FabState
import com.vallelix.util.NavigationUtils
import com.vallelix.util.plusAssign
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel

import dagger.android.support.AndroidSupportInjection

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

import javax.inject.Inject

import nl.vallelix.socrates.R
import nl.vallelix.vallelix.BuildConfig

class SettingsAboutFragment : Fragment() {

    /**
     * onAttach takes the host as this listener only when the context implements it; otherwise the
     * new-features click does nothing.
     */
    interface SettingsAboutListener {
        fun openNewFeaturesScreen()
    }

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var localFeatureToggleRepository: LocalFeatureToggleRepository

    @Inject
    lateinit var featureToggleRepository: FeatureToggleRepository

    @Inject
    lateinit var environment: Environment

    @Inject
    lateinit var getNetworkRepository: NetworkRepositoryRx

    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null
    private var listener: SettingsAboutListener? = null
    /**
     * Set by the active-network stream and read on each support click; it is null until the stream
     * first emits, and the stream may also set it to null or empty.
     */
    private var supportUrl: String? = null

    private val disposables = CompositeDisposable()

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so the lateinit fields are filled before any later
        // lifecycle code reads them.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
        listener = context as? SettingsAboutListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must run before the final step, which sends the configuration through
        // fragmentBridgeViewModel.
        initViewModel()

        // Long press on the version shows the version code
        requireView().findViewById<LinearLayout>(R.id.versionLayout).setOnLongClickListener {
            Toast.makeText(view.context, "v291", Toast.LENGTH_SHORT).show()
            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }

        // Support
        disposables += getNetworkRepository.observeActiveNetwork()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { supportUrl = it.customSupportUrl }
            .doOnError { ErrorHandler.handleError(requireActivity(), it) }
            .retry()
            .subscribe()

        // Each error on the network stream above is passed to ErrorHandler, and retry then
        // resubscribes, so supportUrl keeps following network changes.
        requireView().findViewById<TextView>(R.id.supportLabel).setOnClickListener {
            var mSupportUrl = supportUrl
            // Falls back to the bundled CONTACT_SUPPORT_URL when no custom URL has arrived or the
            // custom URL is empty.
            if (mSupportUrl.isNullOrEmpty()) mSupportUrl = getString(R.string.CONTACT_SUPPORT_URL)
            NavigationUtils.launchExternalUri(view.context, mSupportUrl)
        }

        requireView().findViewById<TextView>(R.id.newFeaturesLabel).setOnClickListener {
            listener?.openNewFeaturesScreen()
        }

        disposables += featureToggleRepository.observeCombinedToggles()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ toggles ->
                requireView().findViewById<TextView>(R.id.newFeaturesLabel).setVisible(toggles.isFeatureAnnouncementEnabled)
                // The label and its divider always share one visibility. An error is only printed
                // and ends the stream, so both keep their last state.
                requireView().findViewById<View>(R.id.newFeaturesDivider).setVisible(toggles.isFeatureAnnouncementEnabled)
            }, { it.printStackTrace() })

        // This is the fixed version text; in development builds the multi-line block below
        // replaces it.
        requireView().findViewById<TextView>(R.id.versionNameLabel).text = "8.8.12"
        // show extended version info for dev build
        if (environment.isDevelopmentBuild) {
            // run passes the label itself as the argument to setDevBuildInfo.
            requireView().findViewById<TextView>(R.id.versionNameLabel).run(::setDevBuildInfo)
        }

        // update activity configuration
        fragmentBridgeViewModel?.updateActivityConfiguration(R.id.aboutScreen, getActivityConfiguration())
    }

    override fun onDestroyView() {
        // clear disposes both subscriptions but keeps the container usable, so a recreated view
        // can add new ones. Their callbacks call requireView, which throws once the view is gone.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDetach() {
        // Drops the host reference so a detached fragment does not hold the activity.
        listener = null
        super.onDetach()
    }

    private fun setDevBuildInfo(textView: TextView) {
        TextViewCompat.setTextAppearance(textView, R.style.SettingsItem_Aligned_Subitem_DevInfo)

        // blockingGet waits for apiVersion before the list is built. Empty strings become blank
        // lines after the newline join. The ABI list is a single element, so its toString puts all
        // ABIs on one line.
        val info = listOf(
            "Version:  8.8.12",
            "Ver code: 291",
            "API ver:  ${localFeatureToggleRepository.apiVersion.blockingGet()}",
            "DB ver:   ${BuildConfig.DATABASE_VERSION}",
            "",
            "Env name: ${environment.name}",
            "Env type: ${environment.type.name}",
            "",
            "Flavor:   socrates",
            "Debug:    false",
            "App id:   nl.vallelix.socrates",
            "WLA id:   ${trimUrl(environment.whiteLabelAppId)}",
            "",
            "Auth:     ${trimUrl(environment.authBaseUrl)}",
            "API:      ${trimUrl(environment.apiBaseUrl)}",
            "Emitter:  ${trimUrl(environment.emitterUrl)}",
            "",
            "Supported ABIs:",
            Build.SUPPORTED_ABIS.toList()
        )
        requireView().findViewById<TextView>(R.id.versionNameLabel).text = info.joinToString("\n")
    }

    private fun trimUrl(url: String): String {
        return url.removePrefix("https://").removeSuffix("/")
    }

    private fun initViewModel() {
        requireActivity().run {
            val modelProvider = ViewModelProvider(this, viewModelsFactory)
            // Only a BridgeViewModel activity gets the shared model; otherwise the field stays
            // null and the safe call in onViewCreated skips the configuration update.
            if (this is BridgeViewModel) fragmentBridgeViewModel = modelProvider.get(FragmentBridgeViewModel::class.java)
        }
    }

    /**
     * Builds the activity configuration for the about screen
     *
     * @return ActivityConfiguration instance without fab
     */
    private fun getActivityConfiguration(): ActivityConfiguration {
        return ActivityConfiguration(
            getString(R.string.SETTINGS_ABOUT_TITLE),
            4f,
            FabState.NONE,
            true
        )
    }


    companion object {
        /**
         * JvmField exposes this as a plain static field to Java callers; its value is the fully
         * qualified class name.
         */
        @JvmField
        val FULL_TAG: String = SettingsAboutFragment::class.java.name
    }
}
