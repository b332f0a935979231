/*
 * Shows a settings screen that lists up to three legal documents of the current network (terms,
 * privacy statement and legal notice) and opens the matching document screen when one is tapped.
 * The network id is read from shared storage when the view is created. If none is stored, the
 * fragment triggers back navigation and its items are never loaded. Each onStart reloads the
 * network through the use case, caches its three documents in fields, and relabels and shows or
 * hides each row. The click handlers then build their intents from those cached fields.
 */
package com.vallelix.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.vallelix.extensions.ViewUtils
import com.vallelix.model.LegalNotice
import com.vallelix.model.PrivacyStatement
import com.vallelix.model.Terms
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.activities.legaldocuments.LegalNoticeActivity
import com.vallelix.ui.activities.legaldocuments.PrivacyStatementActivity
import com.vallelix.ui.activities.legaldocuments.TermsOfUseAcceptanceActivity
import com.vallelix.ui.view.FabState
import com.vallelix.usecase.GetNetworkUseCase
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_settings_legal.*
import nl.vallelix.socrates.R

class SettingsLegalFragment : Fragment(), View.OnClickListener {

    @Inject
    lateinit var getNetworkUseCase: GetNetworkUseCase

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    /**
     * Stays null when the host activity is not a BridgeViewModel; every use is a safe call, so the
     * toolbar update is then skipped.
     */
    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null
    /**
     * Assigned only when shared storage holds an id, so readers check isInitialized first; reading
     * it unset would throw.
     */
    private lateinit var networkEid: String
    /**
     * Cached by refreshItems; when null its row is hidden and a tap on its label does nothing.
     */
    private var terms: Terms? = null
    private var privacyStatement: PrivacyStatement? = null
    private var legalNotice: LegalNotice? = null

    override fun onAttach(context: Context) {
        // Fields are injected here, before any of the view callbacks that read them run.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_settings_legal, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        termsLabel.setOnClickListener(this)
        privacyLabel.setOnClickListener(this)
        legalLabel.setOnClickListener(this)
        // With no stored id, back navigation is requested and networkEid stays unset, so onStart
        // skips refreshItems.
        val storedNetworkEid = sharedStorageUtils.networkEid
        if (storedNetworkEid != null) {
            networkEid = storedNetworkEid
        } else {
            activity?.onBackPressed()
        }
        // Runs even on the back-navigation path, so the toolbar is still configured for this
        // screen.
        fragmentBridgeViewModel?.updateActivityConfiguration(R.id.legalScreen, getActivityConfiguration())
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning from a document screen reloads the network and its
        // documents.
        if (::networkEid.isInitialized) refreshItems()
    }

    override fun onClick(view: View) {
        // Each label matches only its own view, so any other view passed in falls through with no
        // action.
        when (view) {
            termsLabel -> startTermsScreen()
            privacyLabel -> startPrivacyStatementScreen()
            legalLabel -> startLegalNoticeScreen()
        }
    }

    private fun refreshItems() {
        // A null network leaves all three fields null, and then every row is hidden below.
        val network = getNetworkUseCase.getNetwork(networkEid)
        terms = network?.terms
        privacyStatement = network?.privacyStatement
        legalNotice = network?.legalNotice

        // A blank or null name falls back to the default title, so a name of "  " shows the string
        // resource. A missing document leaves its label untouched, but its row is hidden below.
        terms?.let {
            termsLabel.text = if (!it.name.isNullOrBlank()) it.name else getString(R.string.SETTINGS_TERMS_CONDITIONS_TITLE)
        }

        privacyStatement?.let {
            privacyLabel.text = if (!it.name.isNullOrBlank()) it.name else getString(R.string.SETTINGS_PRIVACY_STATEMENT_TITLE)
        }

        legalNotice?.let {
            legalLabel.text = if (!it.name.isNullOrBlank()) it.name else getString(R.string.SETTINGS_LEGAL_NOTICE_TITLE)
        }

        // Visibility is set on the whole row containing the label, not on the label alone.
        ViewUtils.setVisible(termsItem, terms != null)
        ViewUtils.setVisible(privacyItem, privacyStatement != null)
        ViewUtils.setVisible(legalItem, legalNotice != null)
    }

    private fun startTermsScreen() {
        // Does nothing when the fragment is detached (no context) or when the terms were not
        // loaded by refreshItems.
        context?.let { context ->
            terms?.let { terms ->
                startActivity(TermsOfUseAcceptanceActivity.getStartIntent(context, networkEid, terms, false))
            }
        }
    }

    private fun startPrivacyStatementScreen() {
        context?.let { context ->
            privacyStatement?.let { privacyStatement ->
                startActivity(PrivacyStatementActivity.getStartIntent(context, networkEid, privacyStatement))
            }
        }
    }

    private fun startLegalNoticeScreen() {
        context?.let { context ->
            legalNotice?.let { legalNotice ->
                startActivity(LegalNoticeActivity.getStartIntent(context, networkEid, legalNotice))
            }
        }
    }

    private fun initViewModel() {
        val fragmentActivity = requireActivity()
        // The provider is scoped to the activity, so the bridge view model it returns is the
        // activity's instance rather than one owned by this fragment.
        val viewModelProvider = ViewModelProvider(fragmentActivity, viewModelsFactory)

        if (fragmentActivity is BridgeViewModel) {
            fragmentBridgeViewModel = viewModelProvider.get(FragmentBridgeViewModel::class.java)
        }
    }

    /**
     * Visible toolbar with the legal title, elevation 4.0f and no FAB.
     */
    private fun getActivityConfiguration() = ActivityConfiguration(
        title = getString(R.string.SETTINGS_LEGAL_TITLE),
        toolbarElevation = 4.0f,
        fabState = FabState.NONE,
        isToolbarVisible = true
    )

    companion object {
        @JvmField
        val FULL_TAG: String = SettingsLegalFragment::class.java.name
    }
}
