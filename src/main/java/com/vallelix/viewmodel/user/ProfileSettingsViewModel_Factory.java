/*
 * Creates ProfileSettingsViewModel instances for Dagger from seven providers, including library
 * and platform objects such as a phone-number utility, an email Pattern, a Locale and a Gson.
 * get() resolves each provider once per call, in constructor order, and hands the values to
 * newInstance, which calls the view-model constructor. Nothing is cached, so each request produces
 * a new view model.
 */
package com.vallelix.viewmodel.user;

import com.google.gson.Gson;
import com.vallelix.usecase.GetUserUseCase;
import com.vallelix.usecase.UpdateUserProfileUseCase;

import dagger.internal.Factory;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.reactivex.rxjava3.core.Scheduler;

import java.util.Locale;
import java.util.regex.Pattern;

import javax.inject.Provider;

public final class ProfileSettingsViewModel_Factory implements Factory<ProfileSettingsViewModel> {
    private final Provider<GetUserUseCase> getUserUseCaseProvider;

    private final Provider<UpdateUserProfileUseCase> updateUserProfileUseCaseProvider;

    private final Provider<PhoneNumberUtil> phoneNumberUtilProvider;

    /**
     * The email regex and the Locale are injected rather than built here, so whichever binding
     * supplies them decides the email syntax and the locale the view model works with.
     */
    private final Provider<Pattern> emailPatternProvider;

    private final Provider<Locale> localeProvider;

    private final Provider<Gson> gsonProvider;

    private final Provider<Scheduler> uiSchedulerProvider;

    public ProfileSettingsViewModel_Factory(Provider<GetUserUseCase> getUserUseCaseProvider, Provider<UpdateUserProfileUseCase> updateUserProfileUseCaseProvider, Provider<PhoneNumberUtil> phoneNumberUtilProvider, Provider<Pattern> emailPatternProvider, Provider<Locale> localeProvider, Provider<Gson> gsonProvider, Provider<Scheduler> uiSchedulerProvider) {
        this.getUserUseCaseProvider = getUserUseCaseProvider;
        this.updateUserProfileUseCaseProvider = updateUserProfileUseCaseProvider;
        this.phoneNumberUtilProvider = phoneNumberUtilProvider;
        this.emailPatternProvider = emailPatternProvider;
        this.localeProvider = localeProvider;
        this.gsonProvider = gsonProvider;
        this.uiSchedulerProvider = uiSchedulerProvider;
    }

    /**
     * Resolves all seven providers on every call; if any of them throws, the exception propagates
     * and no view model is built.
     */
    @Override
    public ProfileSettingsViewModel get() {
        return newInstance(getUserUseCaseProvider.get(), updateUserProfileUseCaseProvider.get(), phoneNumberUtilProvider.get(), emailPatternProvider.get(), localeProvider.get(), gsonProvider.get(), uiSchedulerProvider.get());
    }

    public static ProfileSettingsViewModel_Factory create(Provider<GetUserUseCase> getUserUseCaseProvider, Provider<UpdateUserProfileUseCase> updateUserProfileUseCaseProvider, Provider<PhoneNumberUtil> phoneNumberUtilProvider, Provider<Pattern> emailPatternProvider, Provider<Locale> localeProvider, Provider<Gson> gsonProvider, Provider<Scheduler> uiSchedulerProvider) {
        return new ProfileSettingsViewModel_Factory(getUserUseCaseProvider, updateUserProfileUseCaseProvider, phoneNumberUtilProvider, emailPatternProvider, localeProvider, gsonProvider, uiSchedulerProvider);
    }

    /**
     * Constructs a view model directly from already-resolved values, with the argument order
     * identical to the constructor's.
     */
    public static ProfileSettingsViewModel newInstance(GetUserUseCase getUserUseCase, UpdateUserProfileUseCase updateUserProfileUseCase, PhoneNumberUtil phoneNumberUtil, Pattern emailPattern, Locale locale, Gson gson, Scheduler uiScheduler) {
        return new ProfileSettingsViewModel(getUserUseCase, updateUserProfileUseCase, phoneNumberUtil, emailPattern, locale, gson, uiScheduler);
    }
}
