/*
 * Builds the Dagger graph, injects this Application and then wires the process-wide services in
 * onCreate: the Rx error handler, push registration, a timezone receiver, the socket status
 * listener, activity callbacks, Crashlytics keys, analytics, announcements and per-network menu
 * loading. Process lifecycle events then drive a foreground/background cycle. onAppForegrounded
 * creates a fresh CompositeDisposable, registers the network callback, connects the socket and
 * starts the activity-control and lockout streams. onAppBackground undoes each of these. The
 * companion object exposes the instance and its component to code that is not injected, and it
 * only works once onCreate has passed its early returns.
 */
package com.vallelix

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.facebook.soloader.SoLoader
import com.gojuno.koptional.rxjava3.filterSome
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.threetenabp.AndroidThreeTen
import com.vallelix.controller.push.PushRegistrar
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.components.AppComponent
import com.vallelix.dagger.components.DaggerAppComponent
import com.vallelix.dagger.modules.AppModule
import com.vallelix.dagger.modules.ReactNativeModule
import com.vallelix.error.GlobalRxErrorHandler
import com.vallelix.extensions.connectivityManager
import com.vallelix.receiver.LocaleChangeReceiver
import com.vallelix.service.CustomMenuService
import com.vallelix.service.NavigationService
import com.vallelix.service.PlatformAnnouncementService
import com.vallelix.service.emitter.EmitterSocket
import com.vallelix.storage.repository.TrackingRepository
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleRepository
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import com.vallelix.ui.activities.activitycontrol.LockoutActivity
import com.vallelix.ui.activities.activitycontrol.LockoutLifecycleCallbacks
import com.vallelix.ui.activities.activitycontrol.LockoutRepository
import com.vallelix.ui.activities.activitycontrol.LockoutState
import com.vallelix.usecase.CheckAnalyticsToInitilizeUseCase
import com.vallelix.usecase.CheckIsUserLockedOutUseCase
import com.vallelix.usecase.FetchAndStoreMenuUseCase
import com.vallelix.usecase.GetActivityControlUseCase
import com.vallelix.usecase.LockoutModel
import com.vallelix.usecase.SubmitStatusUseCase
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.TrackingModel
import com.vallelix.util.ActivityLifecycleLogger
import com.vallelix.util.combineLatestWithPair
import com.vallelix.util.plusAssign
import com.squareup.leakcanary.LeakCanary
import com.squareup.leakcanary.RefWatcher
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import java.util.Locale
import javax.inject.Inject
import nl.vallelix.vallelix.BuildConfig
import org.threeten.bp.ZoneId

open class VallelixApplication : Application(), HasAndroidInjector, LifecycleObserver {

    /**
     * Filled by appComponent.inject and handed out by androidInjector, so Dagger-injected
     * activities and fragments depend on onCreate having run inject.
     */
    lateinit var dispatchingAndroidInjector: DispatchingAndroidInjector<Any>
        @Inject set
    lateinit var environment: Environment
        @Inject set
    lateinit var localFeatureToggleRepository: LocalFeatureToggleRepository
        @Inject set
    lateinit var submitStatusUseCase: SubmitStatusUseCase
        @Inject set
    lateinit var emitterSocket: EmitterSocket
        @Inject set
    lateinit var platformAnnouncementService: PlatformAnnouncementService
        @Inject set
    lateinit var networkAppearedCallback: NetworkAppearedCallback
        @Inject set
    lateinit var analyticsWrapper: AnalyticsWrapper
        @Inject set
    lateinit var userRepository: UserRepository
        @Inject set
    lateinit var networkRepositoryRx: NetworkRepositoryRx
        @Inject set
    /**
     * The qualifier sits on the field so Dagger picks the IO scheduler binding; the analytics and
     * Crashlytics streams subscribe on it.
     */
    @Inject
    @field:IoScheduler
    lateinit var ioScheduler: Scheduler
    lateinit var checkAnalyticsToInitilizeUseCase: CheckAnalyticsToInitilizeUseCase
        @Inject set
    lateinit var trackingRepository: TrackingRepository
        @Inject set
    lateinit var lockoutRepository: LockoutRepository
        @Inject set
    lateinit var getActivityControlUseCase: GetActivityControlUseCase
        @Inject set
    lateinit var featureToggleRepository: FeatureToggleRepository
        @Inject set
    lateinit var checkIsUserLockedOutUseCase: CheckIsUserLockedOutUseCase
        @Inject set
    lateinit var globalRxErrorHandler: GlobalRxErrorHandler
        @Inject set
    lateinit var customMenuService: CustomMenuService
        @Inject set
    lateinit var fetchAndStoreMenuUseCase: FetchAndStoreMenuUseCase
        @Inject set

    private lateinit var appComponent: AppComponent
    private lateinit var refWatcher: RefWatcher
    /**
     * Created only in onAppForegrounded, so initActivityControl and onAppBackground rely on
     * ON_START having come first; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    private lateinit var pushRegistrar: PushRegistrar

    override fun onCreate() {
        super.onCreate()

        // Loads native libraries for React Native before anything else runs; it is called even in
        // the processes that return early below.
        SoLoader.init(this, false)

        // The LeakCanary analyzer runs in its own process; returning here leaves every lateinit
        // property unset there.
        if (LeakCanary.isInAnalyzerProcess(this)) return

        // skip initialization in the Phoenix process
        if (EnvironmentBridge.isPhoenixProcess(this)) return

        // Set only after both early returns, so in those processes the companion getters throw.
        application = this

        refWatcher = LeakCanary.install(this)

        // Runs before the component is built so that the ThreeTen zone data is loaded before
        // ZoneId.systemDefault is used in initActivityControl.
        initTimeLibrary()

        appComponent = createComponent()
        // Fills every @Inject property above; all later steps in onCreate use them.
        appComponent.inject(this)

        // Installed before any subscription in this class starts, so errors from the subscribe()
        // calls without an error consumer reach globalRxErrorHandler.
        initRxErrorHandling()

        pushRegistrar = appComponent.pushRegistrar.also {
            it.initialize(ProcessLifecycleOwner.get().lifecycle)
        }

        // Registered on the Application context, so it keeps receiving timezone changes for the
        // life of the process.
        registerReceiver(LocaleChangeReceiver(), IntentFilter(Intent.ACTION_TIMEZONE_CHANGED))

        // Each CONNECTED event submits an Online status, and because onAppForegrounded calls
        // connect, every foregrounding that connects reports online again.
        emitterSocket.addStatusListener(
            EmitterSocket.Status.CONNECTED,
            object : EmitterSocket.StatusListener {
                override fun onStatusChange() {
                    submitStatusUseCase.execute(SubmitStatusUseCase.UserStatus.Online())
                }
            }
        )

        // Lets ProcessLifecycleOwner call onAppForegrounded and onAppBackground when the first
        // activity starts and after the last one stops.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        registerActivityLifecycleCallbacks(ActivityLifecycleLogger())
        // Shares the same lockoutRepository that onAppBackground resets.
        registerActivityLifecycleCallbacks(LockoutLifecycleCallbacks(lockoutRepository))

        // initCrashlytics blocks the main thread while it reads the API version.
        initCrashlytics()
        initAnalytics()
        subscribeToPlatformAnnouncements()

        // The returned Disposable is dropped, so this lasts for the whole process; for eids A, A,
        // B the block runs for A and then for B.
        observeActiveNetworkSwitch { activeNetworkEid ->
            customMenuService.subscribe(activeNetworkEid)
            fetchAndStoreMenuUseCase.execute(activeNetworkEid, true)
        }
    }

    private fun subscribeToPlatformAnnouncements() {
        platformAnnouncementService.subscribe()
    }

    private fun initAnalytics() {
        FirebaseApp.initializeApp(applicationContext)
        // Waits for a present user, pairs it with the latest network and re-initialises analytics
        // and saves the mixpanel info on every change of either. map is used only for its side
        // effects, and its result is discarded.
        userRepository.observeActiveUser()
            .filterSome()
            .combineLatestWithPair(networkRepositoryRx.observeActiveNetwork())
            .subscribeOn(ioScheduler)
            .map { (user, network) ->
                analyticsWrapper.init(
                    TrackingModel.Firebase(user.eid, network.eid, network.name, true)
                )
                trackingRepository.saveTrackingEntry(network.endUserMetaData.trackingInfo?.mixpanel)
            }
            .subscribe()
        checkAnalyticsToInitilizeUseCase.execute()
            .subscribeOn(ioScheduler)
            .subscribe()
    }

    private fun initCrashlytics() {
        FirebaseCrashlytics.getInstance().apply {
            setCrashlyticsCollectionEnabled(true)

            // blockingGet waits on the calling thread until the Single gives a value, and it
            // throws if the Single fails.
            val apiVersion = localFeatureToggleRepository.apiVersion.blockingGet()
            setCustomKey("Environment", environment.name)
            setCustomKey("API URL", environment.apiBaseUrl)
            setCustomKey("API version", apiVersion)
            setCustomKey("DB version", BuildConfig.DATABASE_VERSION)
            // Each active-network emission overwrites the two network keys, so reports carry the
            // latest network.
            networkRepositoryRx.observeActiveNetwork()
                .subscribeOn(ioScheduler)
                .map {
                    setCustomKey("Network name", it.name)
                    setCustomKey("Network eid", it.eid)
                }
                .subscribe()
        }
    }

    private fun initActivityControl() {
        // Pairs the active network with the activity-control toggle, after distinctUntilChanged
        // has dropped repeated toggle values. flatMapCompletable does not cancel earlier inner
        // completables when a new pair arrives, and Completable.never keeps the disabled case from
        // completing.
        compositeDisposable += networkRepositoryRx.observeActiveNetwork()
            .combineLatestWithPair(
                featureToggleRepository.observeCombinedToggles()
                    .map { it.activityControl }
                    .distinctUntilChanged()
            )
            .flatMapCompletable { (network, isActivityControlEnabled) ->
                if (isActivityControlEnabled) {
                    val timeZone = ZoneId.systemDefault().id
                    getActivityControlUseCase.execute(network.eid, timeZone)
                } else {
                    Completable.never()
                }
            }
            .doOnError { Log.e(TAG, "Activity control failed", it) }
            .onErrorComplete()
            .subscribe()
        // The first error is logged and ends this subscription; successful results go to
        // handleLockout.
        compositeDisposable += checkIsUserLockedOutUseCase.execute()
            .subscribe(
                { handleLockout(it) },
                { Log.e(TAG, "Lockout check failed", it) }
            )
    }

    /**
     * Starts the lockout screen only when the push state is INACTIVE or ACTIVE and the model marks
     * the user as locked out, and it ignores any other state. FLAG_ACTIVITY_NEW_TASK is needed
     * because the activity is started from the Application context.
     */
    private fun handleLockout(model: LockoutModel) {
        val state = model.pushState
        if (state == LockoutState.PushState.INACTIVE || state == LockoutState.PushState.ACTIVE) {
            if (model.isUserLockedOut) {
                val intent = LockoutActivity.getIntent(this, model.networkEid, model.userEid)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }
    }

    private fun initRxErrorHandling() {
        RxJavaPlugins.setErrorHandler(globalRxErrorHandler)
    }

    /**
     * Open, like createComponent, so a subclass can swap out the time setup or supply a different
     * AppComponent.
     */
    protected open fun initTimeLibrary() {
        AndroidThreeTen.init(this)
    }

    protected open fun createComponent(): AppComponent =
        DaggerAppComponent
            .builder()
            .appModule(AppModule(this))
            .reactNativeModule(ReactNativeModule(this))
            .build()

    override fun androidInjector(): AndroidInjector<Any> = dispatchingAndroidInjector

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        // A new composite is needed each time, because the one disposed in onAppBackground would
        // immediately dispose anything added to it.
        compositeDisposable = CompositeDisposable()
        with(connectivityManager) {
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // Each registration here is paired with the unregister in onAppBackground, and it only
            // asks for networks with internet capability.
            registerNetworkCallback(networkRequest, networkAppearedCallback)
        }
        emitterSocket.connect()
        initActivityControl()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackground() {
        connectivityManager.unregisterNetworkCallback(networkAppearedCallback)
        emitterSocket.disconnect()
        // Clears the lockout state on background, which is the state LockoutLifecycleCallbacks
        // read.
        lockoutRepository.reset()
        compositeDisposable.dispose()
    }

    /**
     * Emits only when the active network's eid differs from the one before, so updates to the same
     * network do not reload menus.
     */
    private fun observeActiveNetworkSwitch(consumer: Consumer<String>): Disposable {
        return networkRepositoryRx.observeActiveNetwork()
            .map { it.eid }
            .distinctUntilChanged()
            .subscribe(consumer)
    }

    companion object {
        /**
         * Assigned once in onCreate, and only this class can set it.
         */
        @JvmStatic
        lateinit var application: VallelixApplication
            private set

        @JvmStatic
        var TAG: String = VallelixApplication::class.java.name ?: "VallelixApplication"

        /**
         * Lets non-injected code reach the graph, and it throws if onCreate returned early.
         */
        @JvmStatic
        val appComponent: AppComponent
            get() = application.appComponent

        @JvmStatic
        val defaultLocaleTag: String
            get() = Locale.getDefault().toLanguageTag()

        @JvmStatic
        val navigationService: NavigationService
            get() = application.appComponent.navigationService

        @JvmStatic
        val refWatcher: RefWatcher
            get() = application.refWatcher
    }
}
