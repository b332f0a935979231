/*
 * Provides navigation actions from the settings screen; here only the argument-free route to the
 * legal screen.
 */
package com.vallelix.ui.fragments

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import nl.vallelix.socrates.R

class SettingsFragmentDirections private constructor() {
    companion object {
        fun actionSettingsScreenToLegalScreen(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_settingsScreen_to_legalScreen)
        }
    }
}
