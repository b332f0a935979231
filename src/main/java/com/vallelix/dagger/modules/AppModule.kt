/*
 * Hands the graph its platform objects, five qualified schedulers and a few singletons, and
 * defines ViewModelKey, the map key every UI module uses to add view models. Those entries collect
 * into one map of providers, which provideViewModelFactory turns into the app's
 * ViewModelProvider.Factory. AppModule also includes AppBindings, which installs the Dagger
 * Android support module, and RepositoryModule, so installing AppModule brings in all three.
 */
package com.vallelix.dagger.modules

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.urbanairship.UAirship
import com.vallelix.Environment
import com.vallelix.api.VallelixService
import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.SingleThreadScheduler
import com.vallelix.dagger.TimerScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.receiver.LocaleChangeReceiver
import com.vallelix.service.emitter.EmitterSocket
import com.vallelix.service.emitter.EmitterSocketImpl
import com.vallelix.storage.CachedDbHandler
import com.vallelix.storage.DBHandler
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.message.MessageDetailEmbedProvider
import com.vallelix.storage.repository.message.MessageRepository
import com.vallelix.storage.repository.message.MessageRepositoryImpl
import com.vallelix.util.Logger
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.VallelixViewModelFactory
import dagger.MapKey
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.android.support.AndroidSupportInjectionModule
import dagger.multibindings.IntoMap
import dagger.multibindings.Multibinds
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import java.text.NumberFormat
import java.util.Locale
import java.util.regex.Pattern
import javax.inject.Provider
import javax.inject.Singleton
import kotlin.reflect.KClass

/** The same file NetworkModule.getEnvironment opens. */
const val PREFERENCES_NAME = "VallelixSharedPreferences"

@MapKey
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ViewModelKey(val value: KClass<out ViewModel>)

/** What no @Inject constructor gives: the platform, the schedulers and the classes built by hand. */
@Module(includes = [AppBindings::class, RepositoryModule::class])
class AppModule(private val application: Application) {

    /**
     * Unscoped, but it always returns the one Application, so any Context injected from here is
     * the application context and never an activity.
     */
    @Provides
    fun provideContext(): Context = application

    /**
     * Singleton, so every consumer shares one SharedPreferences object; MODE_PRIVATE keeps the
     * file to this app.
     */
    @Provides
    @Singleton
    fun providePreferences(): SharedPreferences =
        application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * RxJava's growing thread pool for blocking work such as disk and network calls.
     */
    @Provides
    @IoScheduler
    fun provideIoScheduler(): Scheduler = Schedulers.io()

    /**
     * Android main-thread scheduler; results that touch views have to be observed here.
     */
    @Provides
    @UiScheduler
    fun provideUiScheduler(): Scheduler = AndroidSchedulers.mainThread()

    /**
     * A fixed pool sized to the CPU cores for CPU-bound work, so blocking calls here hold up other
     * computation tasks.
     */
    @Provides
    @ComputationScheduler
    fun provideComputationScheduler(): Scheduler = Schedulers.computation()

    /**
     * Schedulers.single() runs tasks one at a time, in submission order, on one shared thread, for
     * work that must not overlap.
     */
    @Provides
    @SingleThreadScheduler
    fun provideSingleThreadScheduler(): Scheduler = Schedulers.single()

    @Provides
    @TimerScheduler
    fun provideTimerScheduler(): Scheduler = Schedulers.computation()

    /** DBHandler reads the DBUpdateTrigger and Gson from the component, so it is built lazily here. */
    @Provides
    @Singleton
    fun provideDbHandler(): IDBHandler = CachedDbHandler(DBHandler(application))

    /**
     * One socket for the whole app, pointed at the emitter URL of the injected Environment.
     */
    @Provides
    @Singleton
    fun provideEmitterSocket(environment: Environment): EmitterSocket = EmitterSocketImpl(environment.emitterUrl)

    /**
     * One repository shared app-wide; it gets the same singleton IDBHandler, a CachedDbHandler,
     * that getDbHandler exposes.
     */
    @Provides
    @Singleton
    fun provideMessageRepository(
        service: VallelixService,
        dbHandler: IDBHandler,
        embedProvider: MessageDetailEmbedProvider,
        logger: Logger
    ): MessageRepository = MessageRepositoryImpl(service, dbHandler, embedProvider, logger)

    /**
     * Unscoped, so every injection calls UAirship.shared() afresh instead of caching the instance.
     */
    @Provides
    fun provideUAirship(): UAirship = UAirship.shared()

    /**
     * Singleton, so every phone-number formatter or validator shares one instance created with the
     * application context.
     */
    @Provides
    @Singleton
    fun providePhoneNumberUtil(): PhoneNumberUtil = PhoneNumberUtil.createInstance(application)

    /**
     * Unscoped: the default locale is read at each injection, so objects created after a locale
     * change see the new one, while existing objects keep the old value.
     */
    @Provides
    fun provideLocale(): Locale = Locale.getDefault()

    /**
     * Android's built-in e-mail address regex from android.util.Patterns.
     */
    @Provides
    fun provideEmailPattern(): Pattern = Patterns.EMAIL_ADDRESS

    /**
     * Unscoped, so each injection gets a fresh default-locale NumberFormat instead of one object
     * shared across threads.
     */
    @Provides
    fun provideNumberFormat(): NumberFormat = NumberFormat.getInstance()

    @Provides
    fun provideViewModelFactory(
        creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
    ): ViewModelProvider.Factory = VallelixViewModelFactory(creators)

    @Provides
    @IntoMap
    @ViewModelKey(FragmentBridgeViewModel::class)
    fun provideFragmentBridgeViewModel(): ViewModel = FragmentBridgeViewModel()
}

@Module(includes = [AndroidSupportInjectionModule::class])
abstract class AppBindings {

    /** Declares the view-model map, so it exists even where no module contributes to it. */
    @Multibinds
    abstract fun viewModels(): Map<Class<out ViewModel>, ViewModel>

    /**
     * Lets the locale-change broadcast receiver be member-injected through Dagger Android.
     */
    @ContributesAndroidInjector
    abstract fun localeChangeReceiver(): LocaleChangeReceiver
}
