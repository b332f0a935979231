/*
 * Callbacks SelectNetworkPresenter makes on its screen: showing the list, the empty, error and
 * loading states, and opening the next screen for a chosen network. @JvmSuppressWildcards keeps
 * the list parameters as plain List<Network> for Java implementers.
 */
package com.vallelix.ui.activities

import com.vallelix.model.Network

interface SelectNetworkView {
    fun storeNetworkCount(networks: List<@JvmSuppressWildcards Network>)
    fun showNetworks(networks: List<@JvmSuppressWildcards Network>)
    fun showNoNetworks()
    fun updateNetworkColors(network: Network)
    fun logOut()
    fun navigateUp()
    fun openTimeline(networkEid: String)
    fun openSetPasswordActivity(network: Network)
    fun storePendingTermsAvailable()
    fun displayTermsDialog(network: Network)
    fun displayPrivacyDialog(network: Network)
    fun showRetryLayout()
    fun showConnectionError()
    fun showAuthenticationError()
    fun setLoadingVisible(visible: Boolean)
    fun hasCallingActivity(): Boolean
}
