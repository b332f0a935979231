package com.vallelix.controller.reactnative

import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The app's own native modules for the React Native chat. */
class VallelixReactPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ReactVallelixContext(reactContext), ReactBroadcastManager(reactContext), ReactActivityManager(reactContext))

    companion object {
        /** Drops the JS context so the next session builds a new one with fresh constants. */
        @JvmStatic
        fun destroyReactInstance(manager: ReactInstanceManager) {
            if (manager.hasStartedCreatingInitialContext()) manager.destroy()
        }
    }
}
