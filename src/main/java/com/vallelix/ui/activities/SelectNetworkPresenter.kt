/*
 * Drives the network-picking screen through a view it holds only between bind and unbind.
 * loadNetworks fetches the list on the io scheduler, writes each network to the database, and on
 * the ui scheduler keeps it in networks and calls render. render shows the list, then either
 * resumes a network a precondition screen reported back for or, once, opens a sole network by
 * itself. checkPreconditions runs only the first unmet step, and opens the timeline once none is
 * left. Load failures are turned into a log-out, a connection error or the retry layout by
 * ApiError code.
 */
package com.vallelix.ui.activities

import com.vallelix.api.VallelixService
import com.vallelix.api.error.ApiError
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.Network
import com.vallelix.storage.IDBHandler
import com.vallelix.util.SharedStorageUtils
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import retrofit2.HttpException

/**
 * Loads the user's networks and, for the chosen one, runs its preconditions in order (set a
 * password, accept the terms, accept the privacy statement) before the timeline opens. Each
 * precondition's result reloads the list, so the network is checked again with the server's state.
 */
class SelectNetworkPresenter @Inject constructor(
    private val vallelixService: VallelixService,
    private val dbHandler: IDBHandler,
    private val sharedStorageUtils: SharedStorageUtils,
    @IoScheduler private val ioScheduler: Scheduler,
    @UiScheduler private val uiScheduler: Scheduler
) {
    /**
     * Null while unbound; every method reads it through a null check, so a load finishing after
     * unbind is kept in networks but not shown.
     */
    private var view: SelectNetworkView? = null
    /**
     * Cleared by render after the first auto-open, so a single network opens by itself at most
     * once unless setProperties sets this again.
     */
    private var enableAutoRedirect = true
    /**
     * Null until the first successful load; bind uses that to choose between loading and
     * re-rendering the cached list.
     */
    private var networks: List<Network>? = null
    /**
     * Network whose precondition screen reported back; render consumes it after the next load.
     */
    private var pendingNetworkEid: String? = null
    /**
     * The running load; disposing it before starting another keeps an older result from reaching
     * render after a newer request.
     */
    private var loading: Disposable? = null

    fun setProperties(enableAutoRedirect: Boolean) {
        this.enableAutoRedirect = enableAutoRedirect
    }

    fun bind(view: SelectNetworkView) {
        this.view = view
        if (networks == null) loadNetworks() else render()
    }

    fun unbind() {
        view = null
    }

    fun loadNetworks() {
        loading?.dispose()
        view?.setLoadingVisible(true)
        loading = Single.fromCallable {
            val response = vallelixService.getNetworks().execute()
            if (!response.isSuccessful) throw HttpException(response)
            // A non-success response becomes an HttpException so it takes the error path; a null
            // body counts as an empty list, which render shows as no networks. onEach hands back
            // the same list after each item is written.
            response.body().orEmpty().onEach { dbHandler.addNetwork(it) }
        }
            .subscribeOn(ioScheduler)
            .observeOn(uiScheduler)
            .subscribe({
                networks = it
                view?.setLoadingVisible(false)
                render()
            }, ::onLoadFailed)
    }

    fun onRetryClicked() = loadNetworks()

    fun onHomeClicked() {
        view?.navigateUp()
    }

    fun onLogoutClicked() {
        view?.logOut()
    }

    fun onNetworkSelected(networkEid: String) {
        // An eid missing from the loaded list, or a call before any load, does nothing.
        networks?.find { it.eid == networkEid }?.let(::checkPreconditions)
    }

    fun onPreconditionResult(networkEid: String) {
        // Example: after the terms dialog reports back, the reload makes render pick this eid up
        // and re-run checkPreconditions, which now moves on to privacy or the timeline.
        pendingNetworkEid = networkEid
        loadNetworks()
    }

    private fun render() {
        val view = view ?: return
        val networks = networks ?: return
        // Stored before the empty check, so an empty result also records its count.
        view.storeNetworkCount(networks)
        if (networks.isEmpty()) {
            view.showNoNetworks()
            view.showRetryLayout()
            return
        }
        view.showNetworks(networks)

        // Both run once: a precondition left unfinished must not reopen on every return here.
        val pending = pendingNetworkEid
        pendingNetworkEid = null
        // A pending eid wins over auto-redirect: with one network and a pending eid, only
        // onNetworkSelected runs and enableAutoRedirect stays as it was.
        if (pending != null) {
            onNetworkSelected(pending)
        } else if (enableAutoRedirect && networks.size == 1) {
            enableAutoRedirect = false
            checkPreconditions(networks.first())
        }
    }

    private fun checkPreconditions(network: Network) {
        val view = view ?: return
        val meta = network.endUserMetaData
        val termsVersion = network.terms?.version
        val privacyVersion = network.privacyStatement?.version
        view.updateNetworkColors(network)
        // Only the first unmet step runs; a network that needs a password and has a newer terms
        // version opens only the password screen, and the terms come on the reload after it.
        when {
            meta.passwordRequired -> view.openSetPasswordActivity(network)
            termsVersion != null && termsVersion != meta.acceptedTermsVersion -> {
                view.storePendingTermsAvailable()
                view.displayTermsDialog(network)
            }
            // Privacy counts as accepted when either the server's accepted version or the version
            // stored on the device matches the current one.
            privacyVersion != null && privacyVersion != meta.acceptedPrivacyStatementVersion &&
                privacyVersion != sharedStorageUtils.locallyAcceptedPrivacyStatementVersion -> view.displayPrivacyDialog(network)
            else -> {
                sharedStorageUtils.setTermsPending(false)
                view.openTimeline(network.eid)
            }
        }
    }

    private fun onLoadFailed(error: Throwable) {
        val view = view ?: return
        view.setLoadingVisible(false)
        // Errors that are not an ApiError, such as the HttpException built in loadNetworks, have a
        // null code and only show the retry layout.
        when ((error as? ApiError)?.code) {
            ApiError.Code.UNAUTHORIZED -> {
                view.showAuthenticationError()
                view.logOut()
            }
            ApiError.Code.NO_CONNECTION -> {
                view.showConnectionError()
                view.showRetryLayout()
            }
            else -> view.showRetryLayout()
        }
    }
}
