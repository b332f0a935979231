/*
 * Keeps an editable copy of the active user for a profile settings screen. Each setter replaces
 * that copy through a data-class copy, derived screen content goes out through uiState, and
 * one-shot events go out through eventsState. The user is read once at construction and also
 * stored as a JSON baseline; hasUserInfoChanged decodes that baseline and compares it with the
 * edited copy. Most public methods return silently until activeUser is set, and updateUser also
 * needs init(networkEid) to have run. Saving drops blank or invalid contact entries, sends the
 * user through the update use case, observes the result on the UI scheduler, and on success makes
 * the returned user the new baseline.
 */
package com.vallelix.viewmodel.user

import javax.inject.Inject
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.vallelix.api.error.ApiError
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.User
import com.vallelix.ui.event.Event
import com.vallelix.ui.event.EventObserver
import com.vallelix.ui.state.UiState
import com.vallelix.usecase.GetUserUseCase
import com.vallelix.usecase.UpdateUserProfileUseCase
import com.vallelix.util.Logger
import com.vallelix.viewmodel.ViewModelUiEvents
import com.vallelix.viewmodel.ViewModelUiState
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.rxjava3.core.Scheduler
import java.util.Locale
import java.util.regex.Pattern
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

/**
 * emailPattern decides which email entries survive saving, locale supplies the fallback region for
 * new phone placeholders and the fallback country name, and gson serializes the baseline snapshot.
 */
@Suppress("TooManyFunctions")
class ProfileSettingsViewModel @Inject constructor(
    getUserUseCase: GetUserUseCase,
    private val updateUserProfileUseCase: UpdateUserProfileUseCase,
    private val phoneNumberUtil: PhoneNumberUtil,
    private val emailPattern: Pattern,
    private val locale: Locale,
    private val gson: Gson,
    @UiScheduler private val uiScheduler: Scheduler
) : ViewModel(), ViewModelUiState<UiState>, ViewModelUiEvents<ProfileEvent> {
    /**
     * Carries both screen content (ProfileInfo, ContactInfo) and transient states (Loading,
     * Updated, InputErrorStateChanged), so an observer that attaches later receives only whichever
     * value was set last.
     */
    val uiState: MutableLiveData<UiState> = MutableLiveData()

    val eventsState = MutableLiveData<Event<ProfileEvent>>()

    /**
     * Set only by init; updateUser does nothing until it is.
     */
    private lateinit var networkEid: String

    /**
     * Ids of fields currently holding a blank value, kept by onCheckInputHasValidValue; as a set,
     * repeated reports of one field count once, and any entry blocks updateUser.
     */
    private val invalidFieldsSet = mutableSetOf<Int>()

    /**
     * Storage format of User.birthday, e.g. "1990-03-05"; used both to write picked dates and to
     * parse stored ones.
     */
    private val dateInputFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /**
     * Display format, localized with the device default locale rather than the injected locale.
     */
    private val dateOutputFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
        .withLocale(Locale.getDefault())

    /**
     * JSON snapshot of the user as last loaded or saved; decoding it yields a new User instance,
     * so later edits to activeUser leave the baseline unchanged.
     */
    private var _initialUserState: String? = null

    /**
     * Left unset when no active user exists, which is why public methods check isInitialized
     * first.
     */
    private lateinit var activeUser: User
    /**
     * Filled on the first getCodeForCountry call and never rebuilt.
     */
    private lateinit var countryCodeMap: MutableMap<String, String>

    init {
        val user = getUserUseCase.getActiveUser()
        if (user != null) {
            activeUser = user
            setInitialUserState(user)
        } else {
            // activeUser stays uninitialized on this path, so the load and edit methods all return
            // without emitting anything.
            eventsState.value = Event(ProfileEvent.Error(Throwable("activeUser is null"), true))
        }
    }

    /**
     * Keeps empty lines except trailing ones: "Flat 2\n\n" becomes ["Flat 2"], while "\nFloor 3"
     * becomes ["", "Floor 3"].
     */
    private fun optionalAddressAsList(optionalAddress: String): List<String> {
        if (optionalAddress.isNotEmpty()) {
            return optionalAddress.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
        }
        return emptyList()
    }

    private fun setInitialUserState(user: User) {
        _initialUserState = gson.toJson(user)
    }

    /**
     * Needs _initialUserState to be set; that happens together with activeUser, and the only
     * caller checks activeUser first.
     */
    private fun getInitialUserState(): User = gson.fromJson(_initialUserState, User::class.java)

    fun init(networkEid: String) {
        this.networkEid = networkEid
    }

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<UiState>) {
        uiState.observe(owner, observer)
    }

    override fun observeEvents(owner: LifecycleOwner, observer: EventObserver<ProfileEvent>) {
        eventsState.observe(owner, observer)
    }

    fun loadProfileInfo() {
        if (!::activeUser.isInitialized) return

        uiState.value = getProfileInfoFromUser(activeUser)
    }

    /**
     * The trailing blank email and phone rows are added only to the emitted ContactInfo, a fresh
     * object, so activeUser never holds them through this path.
     */
    fun loadProfileContact() {
        if (!::activeUser.isInitialized) return

        val validContactInfo = getProfileContactFromUser(activeUser)
        validContactInfo.emailAddresses = validContactInfo.emailAddresses.addNextEmailAddress()
        validContactInfo.telephoneNumbers = validContactInfo.telephoneNumbers.addNextTelephoneNumber(activeUser.address?.country)

        uiState.value = validContactInfo
    }

    fun updateUser() {
        if (!::activeUser.isInitialized) return
        if (!::networkEid.isInitialized) return

        if (invalidFieldsSet.size > 0) {
            eventsState.value = Event(ProfileEvent.InvalidFieldsMessage(invalidFieldsSet.size))
            return
        }

        // apply some validation on emails
        val validEmailList = activeUser.emailAddresses.getValidEmails()
        // A null list gives a null size, so this branch is entered, but firstOrNull on null finds
        // nothing and the save continues.
        if (validEmailList.size != activeUser.emailAddresses?.size) {
            activeUser.emailAddresses?.firstOrNull { it.value.isNotEmpty() && !validEmailList.contains(it) }?.let {
                eventsState.value = Event(ProfileEvent.InvalidEmailMessage(it.value))
                return
            }
        }
        // Blank phones and invalid emails are removed from activeUser itself, so a retry after a
        // failure sends the already filtered lists.
        activeUser = activeUser.copy(
            emailAddresses = validEmailList,
            telephoneNumbers = activeUser.telephoneNumbers.getNonEmptyPhones()
        )

        // Both callbacks below reset Loading to false.
        uiState.value = ProfileSettingsUiState.Loading(true)
        updateUserProfileUseCase.execute(networkEid, activeUser)
            .observeOn(uiScheduler)
            .subscribe(
                {
                    // The server's returned user replaces the local copy and becomes the new
                    // baseline, so hasUserInfoChanged reports false until the next edit.
                    activeUser = it
                    setInitialUserState(activeUser)

                    // Resets the no-connection flag on success. Loading(false) comes before
                    // Updated, so Updated is what uiState holds afterwards.
                    eventsState.value = Event(ProfileEvent.NoConnectionMessage(false))
                    uiState.value = ProfileSettingsUiState.Loading(false)
                    uiState.value = ProfileSettingsUiState.Updated
                },
                { exception ->
                    uiState.value = ProfileSettingsUiState.Loading(false)
                    // Only an ApiError with code NO_CONNECTION raises the flag; every other
                    // failure clears it and posts a generic Error.
                    if (exception is ApiError && exception.code == ApiError.Code.NO_CONNECTION) {
                        eventsState.value = Event(ProfileEvent.NoConnectionMessage(true))
                    } else {
                        eventsState.value = Event(ProfileEvent.NoConnectionMessage(false))
                        eventsState.value = Event(ProfileEvent.Error(exception))
                    }
                }
            )
    }

    /**
     * Runs the full validation and save again with the current activeUser.
     */
    fun onRetryClicked() {
        updateUser()
    }

    fun setUserJobTitle(jobTitle: String?) {
        if (!::activeUser.isInitialized) return
        activeUser = activeUser.copy(jobTitle = jobTitle)
    }

    fun setUserName(firstName: String, familyName: String) {
        if (!::activeUser.isInitialized) return
        activeUser = activeUser.copy(name = User.Name(firstName, familyName))
    }

    /**
     * LocalDate.of takes a 1-based month and throws DateTimeException for impossible dates such as
     * (2000, 2, 30).
     */
    fun setUserBirthday(year: Int, month: Int, day: Int) {
        if (!::activeUser.isInitialized) return

        val date = LocalDate.of(year, month, day)

        activeUser = activeUser.copy(birthday = date.format(dateInputFormat))

        loadProfileInfo()
    }

    fun onBirthdayCleared() {
        if (!::activeUser.isInitialized) return
        activeUser = activeUser.copy(birthday = null)
        loadProfileInfo()
    }

    fun setUserLanguages(languages: List<String>) {
        if (!::activeUser.isInitialized) return
        activeUser = activeUser.copy(languages = languages)

        loadProfileInfo()
    }

    fun onBirthdayClicked() {
        if (!::activeUser.isInitialized) return
        // Opens the picker at the stored date parsed as yyyy-MM-dd, or with no preset when no
        // birthday is stored.
        eventsState.value = Event(activeUser.birthday
            ?.let { ProfileEvent.BirthdayPicker(LocalDate.parse(it, dateInputFormat)) }
            ?: ProfileEvent.BirthdayPicker())
    }

    fun onLanguagesClicked() {
        if (!::activeUser.isInitialized) return
        eventsState.value = Event(ProfileEvent.LanguagePicker(activeUser.languages))
    }

    fun onCountryClicked() {
        if (!::activeUser.isInitialized) return
        eventsState.value = Event(ProfileEvent.CountryPicker(activeUser.address?.country))
    }

    /**
     * minus removes the first element equal to clearedPhone. The contact state is then emitted
     * again, with a fresh blank row if needed.
     */
    fun onPhoneClearedClicked(clearedPhone: User.TelephoneNumber) {
        if (!::activeUser.isInitialized) return
        activeUser.telephoneNumbers?.let {
            activeUser = activeUser.copy(
                telephoneNumbers = it.minus(clearedPhone)
            )
        }
        loadProfileContact()
    }

    /**
     * The list is stored as given, without emitting state; any blank rows in it are removed only
     * at save time.
     */
    fun setUserPhones(telephoneNumbers: ArrayList<User.TelephoneNumber>) {
        if (!::activeUser.isInitialized) return
        activeUser = activeUser.copy(telephoneNumbers = telephoneNumbers)
    }

    fun onEmailCleared(emailAddress: User.EmailAddress) {
        if (!::activeUser.isInitialized) return
        activeUser.emailAddresses?.let {
            activeUser = activeUser.copy(
                emailAddresses = it.minus(emailAddress)
            )
        }
        loadProfileContact()
    }

    fun setUserEmails(emailAddresses: ArrayList<User.EmailAddress>) {
        if (!::activeUser.isInitialized) return
        activeUser = activeUser.copy(emailAddresses = emailAddresses)
    }

    /**
     * A null country is ignored. An existing address keeps its city, lines and postal code;
     * otherwise a new address starts with empty city, lines and postal code.
     */
    fun setUserCountry(country: String?) {
        if (!::activeUser.isInitialized) return
        country ?: return

        val userAddress = if (activeUser.address != null) {
            activeUser.address?.copy(country = country)
        } else {
            User.Address("", country, arrayListOf(), "")
        }
        activeUser = activeUser.copy(address = userAddress)
        // when adding a phone number without a country set, we used the devices locale
        // when the user chooses a country, we have to update the possibly already added phone number where we didn't have a region yet
        loadProfileContact()
        // Rewrites the calling code of the last stored phone entry; the ContactInfo emitted just
        // above was built before this rewrite.
        activeUser = activeUser.getUserWithUpdatedPhonePlaceholderWithCountry(country)
    }

    fun setUserAddress(
        address: String,
        optionalAddress: String,
        postalCode: String,
        city: String,
        country: String
    ) {
        if (!::activeUser.isInitialized) return

        // The first line is always the main address line, followed by the optional lines.
        val linesList = arrayListOf(address)
        linesList.addAll(optionalAddressAsList(optionalAddress))

        // The country text is converted to an ISO code; an unknown name keeps the user's current
        // stored code, or "" if there is none.
        val validCountry = activeUser.getCodeForCountry(country)
        activeUser = activeUser.copy(
            address = User.Address(
                city,
                validCountry,
                linesList,
                postalCode
            )
        )
    }

    fun onCheckInputHasValidValue(inputFieldId: Int, value: String) {
        // a blank value marks the field as invalid
        val hasValueInputValid = value.isNotBlank()
        if (!hasValueInputValid) {
            invalidFieldsSet.add(inputFieldId)
        } else {
            invalidFieldsSet.remove(inputFieldId)
        }
        // Emitted on every call, even when the field's validity did not change.
        uiState.value = ProfileSettingsUiState.InputErrorStateChanged(inputFieldId, hasValueInputValid)
    }

    /**
     * Compares in three stages: profile fields through ProfileInfo equality, which uses formatted
     * values such as the display birthday; then the address and the list sizes; then the JSON of
     * both lists, which catches edited entries and reordering.
     */
    fun hasUserInfoChanged(): Boolean {
        if (!::activeUser.isInitialized) return false
        val initialUserState = getInitialUserState()
        if (getProfileInfoFromUser(activeUser) != getProfileInfoFromUser(initialUserState)) {
            return true
        }

        val currentContactInfo = getProfileContactFromUser(activeUser)
        val initialContactInfo = getProfileContactFromUser(initialUserState)
        if (currentContactInfo.address != initialContactInfo.address ||
            currentContactInfo.telephoneNumbers?.size != initialContactInfo.telephoneNumbers?.size ||
            currentContactInfo.emailAddresses?.size != initialContactInfo.emailAddresses?.size
        ) return true

        if (gson.toJson(currentContactInfo.telephoneNumbers) != gson.toJson(initialContactInfo.telephoneNumbers) ||
            gson.toJson(currentContactInfo.emailAddresses) != gson.toJson(initialContactInfo.emailAddresses)
        ) return true

        return false
    }

    private fun getProfileContactFromUser(user: User): ProfileSettingsUiState.ContactInfo {
        return ProfileSettingsUiState.ContactInfo(
            address = getAddressInfo(user),
            telephoneNumbers = user.telephoneNumbers,
            emailAddresses = user.emailAddresses
        )
    }

    private fun getProfileInfoFromUser(user: User): ProfileSettingsUiState.ProfileInfo {
        return ProfileSettingsUiState.ProfileInfo(
            firstName = user.name?.firstName ?: "",
            familyName = user.name?.familyName,
            jobTitle = user.jobTitle,
            birthday = user.getBirthday(),
            languages = user.getLanguages()
        )
    }

    /**
     * Matching ignores case. If the default locale's name for "DE" is "Germany", then "GERMANY"
     * maps to "DE".
     */
    private fun User.getCodeForCountry(country: String): String {
        if (!::countryCodeMap.isInitialized) createCountryCodeMap()
        // look up the country code by its display name, falling back to the user's current country
        if (countryCodeMap.containsKey(country.lowercase(Locale.US))) {
            return countryCodeMap[country.lowercase(Locale.US)] ?: ""
        }

        return (this.address?.country ?: "")
    }

    /**
     * Names come from the default locale at the time of the first call; when two codes share a
     * name, the later one overwrites the earlier in the map.
     */
    private fun createCountryCodeMap() {
        countryCodeMap = HashMap()
        for (countryCode in Locale.getISOCountries()) {
            val locale = Locale("", countryCode)
            val country = locale.displayCountry.lowercase(Locale.US)
            countryCodeMap[country] = countryCode
        }
    }

    /**
     * Only the last entry changes, whether or not it holds a number; a null list stays null.
     */
    private fun User.getUserWithUpdatedPhonePlaceholderWithCountry(country: String): User {
        val countryCode = phoneNumberUtil.getCountryCodeForRegion(country)

        val phoneList = this.telephoneNumbers?.mapIndexed { index, item ->
            if (index == this.telephoneNumbers!!.size - 1) {
                item.copy(countryCode = countryCode.toString())
            } else {
                item
            }
        }
        return this.copy(telephoneNumbers = phoneList)
    }

    /**
     * An empty birthday is treated like a missing one. "2000-02-29" shows as "February 29, 2000"
     * when the default locale is US English.
     */
    private fun User.getBirthday(): String? {
        return this.birthday?.takeIf { it.isNotEmpty() }?.let {
            LocalDate.parse(it, dateInputFormat).format(dateOutputFormat)
        }
    }

    /**
     * Each tag is turned into its display language in the default locale and joined with ", ", so
     * ["en", "fr"] gives "English, French" under English. An empty list gives "", and a null list
     * gives null.
     */
    private fun User.getLanguages(): String? {
        return this.languages?.let {
            StringBuilder().apply {
                for (i in 0 until it.size) {
                    if (i > 0) append(", ")
                    append(Locale(it[i]).displayLanguage)
                }
            }.toString()
        }
    }

    private fun List<User.EmailAddress>?.addNextEmailAddress(): List<User.EmailAddress> {
        // make sure it's always possible to add a new email, so the list contains an empty item
        val newList = mutableListOf<User.EmailAddress>().apply {
            this@addNextEmailAddress?.let { addAll(this@addNextEmailAddress) }
        }

        // A blank row is appended only when the last entry has text. The sort then moves any empty
        // value to the front, so ["b@x", "a@x"] becomes ["", "a@x", "b@x"].
        if (newList.isEmpty() || newList[newList.size - 1].value.isNotEmpty()) {
            newList.add(
                User.EmailAddress(User.ContactLabel.HOME, "")
            )
        }
        newList.sortBy { it.value }
        return newList
    }

    private fun List<User.TelephoneNumber>?.addNextTelephoneNumber(userCountry: String?): List<User.TelephoneNumber> {
        val newList = mutableListOf<User.TelephoneNumber>().apply {
            this@addNextTelephoneNumber?.let { addAll(this@addNextTelephoneNumber) }
        }
        // The phone list keeps its order. The placeholder goes at the end, with the calling code
        // of the user's country, or of the injected locale's country when none is set, e.g. "33"
        // for "FR".
        if (newList.isEmpty() || newList[newList.size - 1].value.isNotEmpty()) {
            val countryCode = phoneNumberUtil.getCountryCodeForRegion(
                if (userCountry.isNullOrEmpty()) {
                    locale.country
                } else {
                    userCountry
                }
            )
            newList.add(
                User.TelephoneNumber(User.ContactLabel.HOME, countryCode.toString(), "")
            )
        }
        return newList
    }

    private fun getAddressInfo(user: User): ProfileSettingsUiState.ContactInfo.AddressInfo {
        val postalCode = user.address?.postalCode
        val city = user.address?.city

        val line1 = user.address?.lines?.firstOrNull()

        // Lines after the first are joined with newlines and trimmed, so ["Main St 1", "Flat 2",
        // "Floor 3"] gives line2 "Flat 2\nFloor 3". With one line, line2 is null.
        val line2 = if (user.address?.lines != null && user.address?.lines!!.size > 1) {
            val builder = StringBuilder()
            user.address?.lines!!.subList(1, user.address?.lines!!.size).forEach { line ->
                builder.append(line).append("\n")
            }
            builder.toString().trim()
        } else {
            null
        }

        // A stored code is shown by its name in the default locale, and an empty name is logged. A
        // missing code falls back to the injected locale's country name.
        val country = user.address?.country.takeUnless { it.isNullOrEmpty() }?.let { countryCode ->
            Locale("", countryCode).getDisplayCountry(Locale.getDefault()).also {
                if (it.isEmpty()) {
                    Logger.reportWarning("CONTACT_INFO", "Displaying empty country for code $countryCode")
                }
            }
        } ?: locale.displayCountry

        return ProfileSettingsUiState.ContactInfo.AddressInfo(
            country = country,
            city = city,
            postalCode = postalCode,
            line1 = line1,
            line2 = line2
        )
    }

    private fun List<User.EmailAddress>?.getValidEmails(): List<User.EmailAddress> {
        val emailList = mutableListOf<User.EmailAddress>()
        this?.forEach {
            // matches() requires the whole value to fit emailPattern, not just a part of it; order
            // is preserved.
            if (it.value.isNotEmpty() && emailPattern.matcher(it.value).matches()) {
                emailList.add(it)
            }
        }
        return emailList
    }

    private fun List<User.TelephoneNumber>?.getNonEmptyPhones(): List<User.TelephoneNumber> {
        val nonEmptyPhones = mutableListOf<User.TelephoneNumber>()
        this?.forEach {
            // Only empty values are dropped, and the order is preserved.
            if (it.value.isNotEmpty()) {
                nonEmptyPhones.add(it)
            }
        }
        return nonEmptyPhones
    }
}
