/*
 * Screen state holds one-shot navigation and error events. Each reducer step replaces one field
 * and keeps the other.
 */
package com.vallelix.ui.activities.more.navigation.apps

import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

data class ExternalAppRouterState(
    val navigateTo: OneShot<NavigateToExternalApp>,
    val error: OneShot<Throwable>
): UiStateWithId by UiStateWithIdDelegate()
