/*
 * Singleton Dagger graph assembled from AppModule, NetworkModule, ReactNativeModule and the
 * screen-area modules. Code that Dagger does not construct reaches app-wide objects through the
 * getters here, and the three inject methods fill the @Inject fields of objects created elsewhere.
 * The component must be built with an AppModule instance, because that module takes the
 * Application in its constructor.
 */
package com.vallelix.dagger.components;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.vallelix.VallelixApplication;
import com.vallelix.controller.push.PushRegistrar;
import com.vallelix.controller.reactnative.ReactBroadcastManager;
import com.vallelix.controller.reactnative.ReactVallelixContext;
import com.vallelix.dagger.modules.ActivityControlUiModule;
import com.vallelix.dagger.modules.AppModule;
import com.vallelix.dagger.modules.GlobalSearchUiModule;
import com.vallelix.dagger.modules.MainTabsUiModule;
import com.vallelix.dagger.modules.MessageUiModule;
import com.vallelix.dagger.modules.MoreUiModule;
import com.vallelix.dagger.modules.NetworkModule;
import com.vallelix.dagger.modules.PeopleUiModule;
import com.vallelix.dagger.modules.ReactNativeModule;
import com.vallelix.dagger.modules.SettingsUiModule;
import com.vallelix.dagger.modules.StartUiModule;
import com.vallelix.service.NavigationService;
import com.vallelix.storage.IDBHandler;
import com.vallelix.storage.repository.DBUpdateTrigger;

import javax.inject.Singleton;

import dagger.Component;

/**
 * The app graph. Each *UiModule entry holds the injectors and view models of one screen area.
 */
@Singleton
@Component(modules = {
        AppModule.class,
        NetworkModule.class,
        ReactNativeModule.class,
        StartUiModule.class,
        MainTabsUiModule.class,
        MoreUiModule.class,
        SettingsUiModule.class,
        PeopleUiModule.class,
        MessageUiModule.class,
        GlobalSearchUiModule.class,
        ActivityControlUiModule.class,
})
public interface AppComponent {

    PushRegistrar getPushRegistrar();

    NavigationService getNavigationService();

    DBUpdateTrigger getDBUpdateTrigger();

    Gson getGson();

    // Returns the one private SharedPreferences object, since AppModule scopes it singleton.
    SharedPreferences getPreferences();

    // Fills the application's @Inject fields; until this runs, those fields are still unset.
    void inject(VallelixApplication application);

    void inject(ReactBroadcastManager manager);

    void inject(ReactVallelixContext context);

    // Returns the same CachedDbHandler wrapping a DBHandler on every call, because AppModule
    // scopes it singleton.
    IDBHandler getDbHandler();
}
