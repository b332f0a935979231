/*
 * These are the outcomes of an app lookup, which the reducer turns into one-shot state events.
 */
package com.vallelix.ui.activities.more.navigation.apps

import com.vallelix.model.domain.ApplicationDomainModel

sealed class ExternalAppRouterResult {
    data class AppLoaded(val networkEid: String, val app: ApplicationDomainModel): ExternalAppRouterResult()
    data class Error(val error: Throwable): ExternalAppRouterResult()
}
