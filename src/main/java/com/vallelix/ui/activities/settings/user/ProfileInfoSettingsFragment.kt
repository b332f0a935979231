/*
 * Shows the personal profile fields from the view model's ProfileInfo state and flags input
 * errors. It writes the names and job title back whenever one of their fields loses focus or a
 * picker is opened. Birthday and languages are only displayed here; they change through pickers
 * the view model asks the host to open. The view model's next state rewrites the fields, which is
 * why typed text is stored before each click.
 */
package com.vallelix.ui.activities.settings.user

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.vallelix.ui.fragments.settings.profile.ProfileSettingsFragment
import com.vallelix.ui.state.UiState
import com.vallelix.viewmodel.user.ProfileSettingsUiState
import kotlinx.android.synthetic.main.fragment_profile_settings_info.*
import nl.vallelix.socrates.R

/** The personal part of the profile: first name (required), family name, job title, birthday and languages. */
class ProfileInfoSettingsFragment : ProfileSettingsFragment() {

    override fun provideLayout() = R.layout.fragment_profile_settings_info

    /**
     * Each state type updates only its own fields; states meant for the contact part fall through
     * to the else branch.
     */
    override fun provideUiStateObserver() = Observer<UiState> { state ->
        when (state) {
            is ProfileSettingsUiState.ProfileInfo -> {
                updateValue(firstNameTextInputEditText, state.firstName)
                updateValue(familyNameTextInputEditText, state.familyName)
                updateValue(jobTitleTextInputEditText, state.jobTitle)
                birthdayTextInputEditText.setText(state.birthday)
                languagesTextInputEditText.setText(state.languages)
            }
            is ProfileSettingsUiState.InputErrorStateChanged -> handleInputErrorUiState(state)
            else -> Unit
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listOf(firstNameTextInputLayout, familyNameTextInputLayout, jobTitleTextInputLayout, birthdayTextInputLayout, languagesTextInputLayout)
            .forEach(::setInputColor)
        firstNameTextInputEditText.onFocusChangeListener = this
        familyNameTextInputEditText.onFocusChangeListener = this
        jobTitleTextInputEditText.onFocusChangeListener = this
        birthdayTextInputEditText.setOnClickListener(this)
        languagesTextInputEditText.setOnClickListener(this)
        birthdayTextInputLayout.setEndIconOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loads only on first creation; after recreation no new ProfileInfo state is requested.
        if (savedInstanceState == null) profileSettingsViewModel.loadProfileInfo()
    }

    /**
     * Runs for the three text fields. Only when focus leaves one is the required first name
     * checked and the typed values stored.
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) return
        checkInputHasValidValue(firstNameTextInputLayout)
        storeInput()
    }

    /** The pickers and the birthday's clear reload the fields, so what was typed is stored first. */
    override fun onClick(view: View) {
        storeInput()
        // Only the birthday and languages fields and the birthday's end icon have this listener,
        // so the else branch is the birthday's clear icon.
        when (view) {
            birthdayTextInputEditText -> profileSettingsViewModel.onBirthdayClicked()
            languagesTextInputEditText -> profileSettingsViewModel.onLanguagesClicked()
            else -> profileSettingsViewModel.onBirthdayCleared()
        }
    }

    /** Hands the typed names and job title to the view model, which saves them with the rest of the profile. */
    fun storeInput() {
        profileSettingsViewModel.setUserName(getInputLayoutText(firstNameTextInputEditText), getInputLayoutText(familyNameTextInputEditText))
        profileSettingsViewModel.setUserJobTitle(getInputLayoutText(jobTitleTextInputEditText))
    }
}
