package com.vallelix.ui.activities.settings.user

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.vallelix.ui.fragments.settings.profile.ProfileSettingsFragment
import com.vallelix.ui.state.UiState
import com.vallelix.viewmodel.user.ProfileSettingsUiState
import kotlinx.android.synthetic.main.fragment_profile_settings_info.*
import nl.vallelix.socrates.R

/** The name part of the profile: first name (required) and family name. */
class ProfileInfoSettingsFragment : ProfileSettingsFragment() {

    override fun provideLayout() = R.layout.fragment_profile_settings_info

    override fun provideUiStateObserver() = Observer<UiState> { state ->
        when (state) {
            is ProfileSettingsUiState.ProfileInfo -> {
                updateValue(firstNameTextInputEditText, state.firstName)
                updateValue(familyNameTextInputEditText, state.familyName)
            }
            is ProfileSettingsUiState.InputErrorStateChanged -> handleInputErrorUiState(state)
            else -> Unit
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setInputColor(firstNameTextInputLayout)
        setInputColor(familyNameTextInputLayout)
        firstNameTextInputEditText.onFocusChangeListener = this
        familyNameTextInputEditText.onFocusChangeListener = this
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState == null) profileSettingsViewModel.loadProfileInfo()
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) return
        checkInputHasValidValue(firstNameTextInputLayout)
        storeInput()
    }

    override fun onClick(view: View) = Unit

    /** Hands the typed names to the view model, which saves them with the rest of the profile. */
    fun storeInput() {
        profileSettingsViewModel.setUserName(getInputLayoutText(firstNameTextInputEditText), getInputLayoutText(familyNameTextInputEditText))
    }
}
