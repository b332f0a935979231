/*
 * Shows the user's networks in a list and hands every user action (picking a network, retry, menu
 * items, dialog and activity results) to the injected presenter. The presenter answers through the
 * view methods below to show networks, errors or loading state, or to navigate. It is bound in
 * onStart and unbound in onStop. The set-password, terms and privacy steps hand a network eid back
 * through onActivityResult or the privacy dialog callback, and that eid goes to
 * presenter.onPreconditionResult.
 */
package com.vallelix.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallelix.VallelixApplication
import com.vallelix.controller.adapter.NetworkListAdapter
import com.vallelix.extensions.emptyToNull
import com.vallelix.model.Network
import com.vallelix.service.NavigationService
import com.vallelix.ui.activities.password.SetPasswordActivity
import com.vallelix.ui.fragments.ContentHiderDialogFragment
import com.vallelix.ui.fragments.PrivacyStatementDialogFragment
import com.vallelix.ui.fragments.TosDialogFragment
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.NetworkUtils
import com.vallelix.util.SharedStorageUtils
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_select_network.*
import nl.vallelix.socrates.R

class SelectNetworkActivity : AppCompatActivity(), SelectNetworkView, PrivacyStatementDialogFragment.Companion.ResultHandler {

    @Inject
    lateinit var presenter: SelectNetworkPresenter

    @Inject
    lateinit var navigationService: NavigationService

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    private var adapter: NetworkListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so the presenter and the other lateinit fields are
        // set before anything below reads them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        // A missing extra defaults to true, so auto-redirect stays on unless the caller passes
        // false through getStartIntent.
        val enableAutoRedirect = intent.getBooleanExtra(ENABLE_AUTO_REDIRECT, true)
        presenter.setProperties(enableAutoRedirect)

        setContentView(R.layout.activity_select_network)

        initToolbar()

        NetworkColorUtils.setDefaultProgressBarColor(horizontalProgressBar)

        with (networksRecyclerView) {
            setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(this@SelectNetworkActivity)
            this.layoutManager = layoutManager
        }

        retryLayout.setOnClickListener {
            presenter.onRetryClicked()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.select_network_menu, menu)
        NetworkColorUtils.setMenuIconsTint(menu)

        return true
    }

    override fun onStart() {
        super.onStart()
        // Binding here and unbinding in onStop pairs the presenter's view reference with the
        // started state of the activity.
        presenter.bind(this)
    }

    override fun onStop() {
        super.onStop()
        presenter.unbind()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home and logout return true as handled; any other item falls through to the superclass
        // result.
        when (item.itemId) {
            android.R.id.home -> presenter.onHomeClicked()
            R.id.action_logout -> presenter.onLogoutClicked()
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only successful results are read. Each of the three request codes carries the chosen eid
        // in NETWORK_EID, and 931 is the code openSetPasswordActivity uses. A result without that
        // extra is ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                701,
                702,
                931 -> {
                    data?.getStringExtra("NETWORK_EID")?.let {
                        presenter.onPreconditionResult(it)
                    }
                }
            }
        }
    }

    /**
     * Closing the privacy dialog is treated the same as a precondition result for that network.
     */
    override fun onPrivacyStatementDialogDismissed(networkEid: String) {
        presenter.onPreconditionResult(networkEid)
    }

    fun onNetworkSelected(network: Network) {
        presenter.onNetworkSelected(network.eid)
    }

    override fun storeNetworkCount(networks: List<@JvmSuppressWildcards Network>) {
        sharedStorageUtils.storeNetworkCount(networks.size)
    }

    override fun showNetworks(networks: List<@JvmSuppressWildcards Network>) {
        // Each call builds a new adapter that replaces the old one; showRetryLayout reads this
        // field to decide whether a list is already shown.
        adapter = NetworkListAdapter(this, networks)

        networksRecyclerView.adapter = adapter
        networksRecyclerView.visibility = View.VISIBLE
        retryLayout.visibility = View.GONE
    }

    override fun showNoNetworks() {
        Toast.makeText(this, R.string.SELECT_NETWORK_NO_NETWORK, Toast.LENGTH_LONG).show()
    }

    override fun updateNetworkColors(network: Network) {
        val theme = network.theme
        NetworkColors.getInstance().updateColorsFromTheme(theme)
    }

    override fun logOut() {
        navigationService.logOut()
    }

    override fun navigateUp() {
        NavUtils.navigateUpFromSameTask(this)
    }

    /**
     * The chosen eid is stored before MainActivity starts. finish removes this screen so back does
     * not return to it.
     */
    override fun openTimeline(networkEid: String) {
        navigationService.setNetworkEidAndClearState(networkEid)

        startActivity(MainActivity.getStartIntent(this))
        finish()
    }

    override fun openSetPasswordActivity(network: Network) {
        val intent = SetPasswordActivity.getStartIntent(this, network.eid)
        startActivityForResult(intent, 931)
    }

    /**
     * The flag is written asynchronously with apply to the application's shared preferences.
     */
    override fun storePendingTermsAvailable() {
        VallelixApplication.appComponent.getPreferences().edit()
                .putBoolean("has_pending_terms", true)
                .apply()
    }

    override fun displayTermsDialog(network: Network) {
        // Falls back to the settings title string when terms is null or emptyToNull yields null
        // for its name.
        val tosTitle = network.terms?.name.emptyToNull()
                ?: getString(R.string.SETTINGS_TERMS_CONDITIONS_TITLE)

        // The content hider is shown first so it sits under the terms dialog. Neither dialog can
        // be cancelled, and dismissing the terms dialog also dismisses the hider.
        val contentHiderDialogFragment = ContentHiderDialogFragment.getInstance(network.name)
        contentHiderDialogFragment.isCancelable = false
        contentHiderDialogFragment.show(supportFragmentManager, ContentHiderDialogFragment.TAG)

        val tosDialogFragment = TosDialogFragment.getInstance(network.eid, network.name, tosTitle, false)
        tosDialogFragment.isCancelable = false
        tosDialogFragment.tosDialogDismissListener = {
            contentHiderDialogFragment.dismiss()
        }
        tosDialogFragment.show(supportFragmentManager, TosDialogFragment.TAG)
    }

    override fun displayPrivacyDialog(network: Network) {
        // Nothing is shown when the network has no privacy statement.
        network.privacyStatement?.run {
            PrivacyStatementDialogFragment.getInstance(network.eid, this).let { fragment ->
                supportFragmentManager.beginTransaction().apply {
                    add(fragment, PrivacyStatementDialogFragment.TAG)
                    addToBackStack(PrivacyStatementDialogFragment.TAG)
                }.commitAllowingStateLoss()
            }
        }
    }

    override fun showRetryLayout() {
        // With a null adapter or zero items, the list is hidden and the retry layout shown; with
        // at least one item, the call does nothing.
        adapter?.run {
            // Networks are already shown, keep them visible
            if (itemCount != 0) {
                return
            }
        }

        networksRecyclerView.visibility = View.GONE
        retryLayout.visibility = View.VISIBLE
    }

    override fun showConnectionError() {
        // The snackbar's action reloads the network list through the presenter.
        NetworkUtils.showNoConnectionSnackbar(this, View.OnClickListener {
            presenter.loadNetworks()
        })
    }

    override fun showAuthenticationError() {
        Toast.makeText(applicationContext,
                getString(R.string.ERROR_SESSION_EXPIRED),
                Toast.LENGTH_LONG).show()
    }

    override fun setLoadingVisible(visible: Boolean) {
        horizontalProgressBar.visibility = if (visible) View.VISIBLE else View.GONE
        // The retry layout is hidden on every call, whether loading starts or stops.
        retryLayout.visibility = View.GONE
    }

    override fun hasCallingActivity(): Boolean {
        // callingActivity is non-null only when this activity was started for a result.
        return callingActivity != null
    }

    private fun initToolbar() {
        toolbar.setTitle(R.string.SELECT_NETWORK_ACTIVITY_TITLE)
        setSupportActionBar(toolbar)

        // The up arrow appears only when a caller waits for a result; onHomeClicked is reached
        // through it.
        if (hasCallingActivity()) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
    }

    companion object {
        private const val ENABLE_AUTO_REDIRECT = "enable_auto_redirect"

        @JvmStatic
        fun getStartIntent(context: Context, enableAutoRedirect: Boolean, clearTask: Boolean = true): Intent {
            val intent = Intent(context, SelectNetworkActivity::class.java).apply {
                putExtra(ENABLE_AUTO_REDIRECT, enableAutoRedirect)

                if (clearTask) {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }

            return intent
        }
    }
}
