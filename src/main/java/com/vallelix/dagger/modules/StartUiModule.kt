/*
 * Registers the start screens and the two legal dialog fragments with dagger.android, and binds
 * the terms-of-use view model into a map. Each @ContributesAndroidInjector method makes Dagger
 * generate a subcomponent and injector factory for the type it returns. That activity or fragment
 * can be injected only once this module is installed in a component.
 */
package com.vallelix.dagger.modules

import androidx.lifecycle.ViewModel
import com.vallelix.ui.activities.ForgotPasswordActivity
import com.vallelix.ui.activities.LauncherActivity
import com.vallelix.ui.activities.MainActivity
import com.vallelix.ui.activities.SamlLoginActivity
import com.vallelix.ui.activities.SelectNetworkActivity
import com.vallelix.ui.activities.legaldocuments.TermsOfUseAcceptanceActivity
import com.vallelix.ui.activities.password.SetPasswordActivity
import com.vallelix.ui.fragments.PrivacyStatementDialogFragment
import com.vallelix.ui.fragments.TosDialogFragment
import com.vallelix.viewmodel.tos.TermsOfUseViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** The start screens: launcher, sign-in, network selection and its preconditions, the main screen. */
@Module
abstract class StartUiModule {

    @ContributesAndroidInjector
    abstract fun launcherActivity(): LauncherActivity

    @ContributesAndroidInjector
    abstract fun samlLoginActivity(): SamlLoginActivity

    @ContributesAndroidInjector
    abstract fun forgotPasswordActivity(): ForgotPasswordActivity

    @ContributesAndroidInjector
    abstract fun selectNetworkActivity(): SelectNetworkActivity

    @ContributesAndroidInjector
    abstract fun setPasswordActivity(): SetPasswordActivity

    @ContributesAndroidInjector
    abstract fun termsOfUseAcceptanceActivity(): TermsOfUseAcceptanceActivity

    @ContributesAndroidInjector
    abstract fun mainActivity(): MainActivity

    @ContributesAndroidInjector
    abstract fun tosDialogFragment(): TosDialogFragment

    @ContributesAndroidInjector
    abstract fun privacyStatementDialogFragment(): PrivacyStatementDialogFragment

    @Binds
    @IntoMap
    @ViewModelKey(TermsOfUseViewModel::class)
    abstract fun termsOfUseViewModel(viewModel: TermsOfUseViewModel): ViewModel
}
