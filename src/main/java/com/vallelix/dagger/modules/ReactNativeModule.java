/*
 * Supplies React Native's host objects. An OkHttpClientFactory hands React Native the app's own
 * OkHttpClient, so JavaScript network calls pass through the same interceptors, authenticator and
 * cookie jar. A single ReactInstanceManager is built around the Application passed to the
 * constructor.
 */
package com.vallelix.dagger.modules;

import android.app.Application;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.shell.MainReactPackage;
import com.github.godness84.RNRecyclerViewList.RNRecyclerviewListPackage;
import com.vallelix.controller.reactnative.VallelixReactPackage;
import com.vallelix.util.Logger;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

import io.invertase.firebase.app.ReactNativeFirebaseAppPackage;
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsPackage;

import okhttp3.OkHttpClient;

@Module
public class ReactNativeModule {

    private final Application application;

    public ReactNativeModule(Application application) {
        this.application = application;
    }

    @Provides
    public OkHttpClientFactory provideOkHttpClientFactory(OkHttpClient okHttpClient) {
        // The lambda captures one client when this binding is provided and returns that same
        // instance on every call.
        return () -> okHttpClient;
    }

    @Provides
    @Singleton
    public ReactInstanceManager provideReactInstanceManager() {
        // With developer support off, the JavaScript comes from the bundled index.android.bundle
        // asset rather than a development server.
        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setApplication(application)
                .setBundleAssetName("index.android.bundle")
                .setJSMainModulePath("index.android")
                .addPackage(new MainReactPackage())
                .addPackage(new RNRecyclerviewListPackage())
                .addPackage(new VallelixReactPackage())
                .addPackage(new ReactNativeFirebaseAppPackage())
                .addPackage(new ReactNativeFirebaseCrashlyticsPackage())
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.BEFORE_RESUME)
                .setNativeModuleCallExceptionHandler(e -> {
                    Logger.reportWarning(ReactNativeModule.class.getSimpleName(), "Unhandled exception in NativeModule for ReactNative", e);
                    // Rethrowing after the warning keeps a native module failure fatal; the report
                    // only records it first.
                    throw new RuntimeException(e);
                });

        return builder.build();
    }
}
