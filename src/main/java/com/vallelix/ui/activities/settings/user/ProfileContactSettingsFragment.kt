/*
 * Edits the profile's phone numbers, e-mail addresses and postal address. It fills them from the
 * view model's ContactInfo state and hands typed values back through storeInput. Each phone and
 * e-mail gets one inflated row, in list order, so a row's index in its layout is the index of its
 * entry in phones or emails; typedPhones and typedEmails rely on that to pair typed text with the
 * original entries. Clicks on the country field or on a row's clear icon store what was typed
 * first, because the view model answers with a new state that rebuilds the rows.
 */
package com.vallelix.ui.activities.settings.user

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.vallelix.extensions.inflater
import com.vallelix.model.User
import com.vallelix.ui.fragments.settings.profile.ProfileSettingsFragment
import com.vallelix.ui.state.UiState
import com.vallelix.viewmodel.user.ProfileSettingsUiState
import kotlinx.android.synthetic.main.fragment_profile_settings_contact.*
import nl.vallelix.socrates.R

/** The contact part of the profile: phone numbers, e-mail addresses (each with a blank one to add) and the address. */
class ProfileContactSettingsFragment : ProfileSettingsFragment() {

    /**
     * The last lists from the state, kept so typed text can be copied into these entries while
     * their other fields stay as they were.
     */
    private var phones: List<User.TelephoneNumber> = emptyList()
    private var emails: List<User.EmailAddress> = emptyList()
    /**
     * Set on the first resume, so the contact part is requested once per fragment instance and not
     * on every return to the screen.
     */
    private var loaded = false

    override fun provideLayout() = R.layout.fragment_profile_settings_contact

    /**
     * Other states on the stream, such as the info part's, are ignored here.
     */
    override fun provideUiStateObserver() = Observer<UiState> { state ->
        if (state !is ProfileSettingsUiState.ContactInfo) return@Observer
        phones = state.telephoneNumbers.orEmpty()
        emails = state.emailAddresses.orEmpty()
        showRows(phonesLayout, phones.map { it.value }, R.string.label_phone)
        showRows(emailsLayout, emails.map { it.value }, R.string.label_email)
        with(state.address) {
            updateValue(addressTextInputEditText, line1)
            updateValue(optionalAddressTextInputEditText, line2)
            updateValue(postalCodeTextInputEditText, postalCode)
            updateValue(cityTextInputEditText, city)
            countryTextInputEditText.setText(country)
        }
    }

    /** Loaded once the info part has shown its own state: the two parts share one state stream. */
    override fun onResume() {
        super.onResume()
        if (loaded) return
        loaded = true
        profileSettingsViewModel.loadProfileContact()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        countryTextInputEditText.setOnClickListener(this)
    }

    private fun showRows(layout: LinearLayout, values: List<String>, hint: Int) {
        // Old rows are dropped so each state rebuilds the list from scratch; two phones give
        // exactly two rows.
        layout.removeAllViews()
        values.forEach { value ->
            val row = layout.context.inflater.inflate(R.layout.item_profile_contact, layout, false) as TextInputLayout
            row.hint = getString(hint)
            setInputColor(row)
            updateValue(row.findViewById(R.id.contactTextInputEditText), value)
            row.setEndIconOnClickListener(this)
            layout.addView(row)
        }
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) = Unit

    /** Country and the clear buttons reload the fields, so what was typed is stored first. */
    override fun onClick(view: View) {
        storeInput()
        // Walks up from the clicked view through its parents to the row whose parent is the phone
        // or e-mail layout. The country field has no such ancestor, so it gives null. For example,
        // the clear icon in the second phone row yields that row, its index is 1, and
        // typedPhones()[1] is cleared.
        val row = generateSequence(view) { it.parent as? View }.firstOrNull { it.parent == phonesLayout || it.parent == emailsLayout }
        when {
            row == null -> profileSettingsViewModel.onCountryClicked()
            row.parent == phonesLayout -> profileSettingsViewModel.onPhoneClearedClicked(typedPhones()[phonesLayout.indexOfChild(row)])
            else -> profileSettingsViewModel.onEmailCleared(typedEmails()[emailsLayout.indexOfChild(row)])
        }
    }

    /**
     * Reads the edit text of each row in child order, which is the order the values were shown in.
     */
    private fun typed(layout: LinearLayout) =
        (0 until layout.childCount).map { getInputLayoutText(layout.getChildAt(it).findViewById<TextInputEditText>(R.id.contactTextInputEditText)) }

    /**
     * zip stops at the shorter side, so two phones and three rows give two entries. Each entry is
     * a copy of the phone with its value replaced by the typed text.
     */
    private fun typedPhones() = phones.zip(typed(phonesLayout)) { phone, value -> phone.copy(value = value) }

    private fun typedEmails() = emails.zip(typed(emailsLayout)) { email, value -> email.copy(value = value) }

    /** Hands the typed contact details to the view model, which saves them with the rest of the profile. */
    fun storeInput() {
        // Copies are passed as ArrayLists, and the whole address is sent each time together with
        // both lists.
        profileSettingsViewModel.setUserPhones(ArrayList(typedPhones()))
        profileSettingsViewModel.setUserEmails(ArrayList(typedEmails()))
        profileSettingsViewModel.setUserAddress(
            getInputLayoutText(addressTextInputEditText), getInputLayoutText(optionalAddressTextInputEditText),
            getInputLayoutText(postalCodeTextInputEditText), getInputLayoutText(cityTextInputEditText), getInputLayoutText(countryTextInputEditText)
        )
    }
}
