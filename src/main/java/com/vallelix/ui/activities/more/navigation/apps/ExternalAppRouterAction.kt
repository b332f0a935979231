/*
 * A sealed set of router actions whose only case carries the appEid to open.
 */
package com.vallelix.ui.activities.more.navigation.apps

sealed class ExternalAppRouterAction {

    data class NavigateToApp(val appEid: String) : ExternalAppRouterAction()
}
