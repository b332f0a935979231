/*
 * Describes what the profile settings screen renders, as a sealed hierarchy. It covers a loading
 * flag, a saved marker, a change in field validity keyed by an int id, and the profile and contact
 * sections. The phone and email lists in ContactInfo are var and can be reassigned.
 */
package com.vallelix.viewmodel.user

import com.vallelix.model.User
import com.vallelix.ui.state.UiState

sealed class ProfileSettingsUiState : UiState {
    data class Loading(val isLoading: Boolean) : ProfileSettingsUiState()
    object Updated : ProfileSettingsUiState()
    data class InputErrorStateChanged(val id: Int, val isValid: Boolean) : ProfileSettingsUiState()

    data class ProfileInfo(
        val firstName: String,
        val familyName: String?,
        val jobTitle: String?,
        val birthday: String?,
        val languages: String?
    ) : ProfileSettingsUiState()

    data class ContactInfo(
        val address: AddressInfo,
        var telephoneNumbers: List<User.TelephoneNumber>?,
        var emailAddresses: List<User.EmailAddress>?
    ) : ProfileSettingsUiState() {
        /**
         * Only the country is required; every other part of the address may be null.
         */
        data class AddressInfo(val country: String, val city: String?, val postalCode: String?, val line1: String?, val line2: String?)
    }
}
