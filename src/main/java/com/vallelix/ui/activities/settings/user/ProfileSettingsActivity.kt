/*
 * Hosts the two profile parts in one screen over a ProfileSettingsViewModel, for the network whose
 * eid arrives in the start intent. The view model's events open the birthday, language and country
 * pickers and show errors and messages, and picked values go straight back to the view model. Done
 * makes both parts store their typed input, then asks the view model to update the user. The
 * screen closes when the state becomes Updated or when an error event is fatal.
 */
package com.vallelix.ui.activities.settings.user

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.error.ErrorHandler
import com.vallelix.ui.event.EventObserver
import com.vallelix.ui.state.UiState
import com.vallelix.util.NetworkColorUtils
import com.vallelix.viewmodel.user.ProfileEvent
import com.vallelix.viewmodel.user.ProfileSettingsUiState
import com.vallelix.viewmodel.user.ProfileSettingsViewModel
import dagger.android.AndroidInjection
import java.util.Locale
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_profile_settings.*
import nl.vallelix.socrates.R

/** Edits the active user's profile, its personal and its contact part; saving sends it and closes the screen once it is stored. */
class ProfileSettingsActivity : AppCompatActivity() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var viewModel: ProfileSettingsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_settings)
        toolbar.setTitle(R.string.label_profile)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)

        viewModel = ViewModelProvider(this, viewModelFactory)[ProfileSettingsViewModel::class.java]
        // Throws if the intent lacks the network eid, so the screen has to be started with
        // getStartIntent.
        viewModel.init(requireNotNull(intent.getStringExtra(NETWORK_EID)))
        viewModel.observeUiState(this, Observer<UiState> { if (it == ProfileSettingsUiState.Updated) finish() })
        viewModel.observeEvents(this, EventObserver(::onEvent))
        // Only on first creation. After recreation the fragment manager restores both parts, and
        // replacing them would drop their state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, ProfileInfoSettingsFragment())
                .replace(R.id.profileContactContainer, ProfileContactSettingsFragment()).commit()
        }
    }

    private fun onEvent(event: ProfileEvent) {
        // DatePickerDialog counts months from 0, while the event's date and setUserBirthday use 1
        // to 12. A date of 7 March opens the dialog at month 2, and picking that day sends month
        // 3. Without a date the picker starts at 1 January of DEFAULT_BIRTH_YEAR.
        when (event) {
            is ProfileEvent.Error -> {
                ErrorHandler.handleError(this, event.throwable)
                if (event.isFatal) finish()
            }
            is ProfileEvent.InvalidFieldsMessage -> Toast.makeText(this, R.string.ERROR_FIELD_REQUIRED, Toast.LENGTH_SHORT).show()
            is ProfileEvent.InvalidEmailMessage -> Toast.makeText(this, R.string.ERROR_INVALID_EMAIL, Toast.LENGTH_SHORT).show()
            is ProfileEvent.NoConnectionMessage -> if (event.isVisible) Toast.makeText(this, R.string.ERROR_NO_CONNECTION, Toast.LENGTH_SHORT).show()
            is ProfileEvent.BirthdayPicker -> DatePickerDialog(this, { _, year, month, day -> viewModel.setUserBirthday(year, month + 1, day) },
                event.date?.year ?: DEFAULT_BIRTH_YEAR, (event.date?.monthValue ?: 1) - 1, event.date?.dayOfMonth ?: 1).show()
            is ProfileEvent.LanguagePicker -> {
                // Language codes are sorted by their name in the default locale, and the same
                // order indexes the names and checked, so index i always means codes[i].
                val codes = Locale.getISOLanguages().sortedBy { Locale(it).displayLanguage }
                // Pre-checks the user's languages. A code missing from the ISO list has no row and
                // is dropped on Done.
                val checked = BooleanArray(codes.size) { codes[it] in event.languages.orEmpty() }
                // Ticking a box only changes checked. Done sends the checked codes, and Cancel
                // discards them.
                AlertDialog.Builder(this).setTitle(R.string.label_languages)
                    .setMultiChoiceItems(codes.map { Locale(it).displayLanguage }.toTypedArray(), checked) { _, index, isChecked -> checked[index] = isChecked }
                    .setPositiveButton(R.string.menu_done) { _, _ -> viewModel.setUserLanguages(codes.filterIndexed { index, _ -> checked[index] }) }
                    .setNegativeButton(R.string.ACTION_CANCEL, null).show()
            }
            is ProfileEvent.CountryPicker -> {
                // Sorted by country name. indexOf gives -1 when the current country is absent or
                // unknown, which leaves no item selected; picking an item sends its code and
                // closes the dialog at once.
                val codes = Locale.getISOCountries().sortedBy { Locale("", it).displayCountry }
                AlertDialog.Builder(this).setTitle(R.string.label_country)
                    .setSingleChoiceItems(codes.map { Locale("", it).displayCountry }.toTypedArray(), codes.indexOf(event.country)) { dialog, index ->
                        viewModel.setUserCountry(codes[index])
                        dialog.dismiss()
                    }.show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The done item uses R.id.container as its id, which onOptionsItemSelected matches below.
        menu.add(Menu.NONE, R.id.container, Menu.NONE, R.string.menu_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // Both parts hand over typed text before updateUser so the latest input goes with the
            // save; a part that is not found is skipped.
            R.id.container -> {
                (supportFragmentManager.findFragmentById(R.id.container) as? ProfileInfoSettingsFragment)?.storeInput()
                (supportFragmentManager.findFragmentById(R.id.profileContactContainer) as? ProfileContactSettingsFragment)?.storeInput()
                viewModel.updateUser()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {
        private const val NETWORK_EID = "NETWORK_EID"
        /**
         * Year the birthday picker opens at when the user has no birthday yet.
         */
        private const val DEFAULT_BIRTH_YEAR = 1990

        @JvmStatic
        fun getStartIntent(context: Context?, networkEid: String): Intent =
            Intent(context, ProfileSettingsActivity::class.java).putExtra(NETWORK_EID, networkEid)
    }
}
