/*
 * Holds the navigation target that the reducer builds from a loaded app and its network id.
 */
package com.vallelix.ui.activities.more.navigation.apps

import com.vallelix.model.AppEntry

data class NavigateToExternalApp(val name: String, val entry: AppEntry, val networkEid: String)
