// Stand-in for React Native's MainReactPackage (served only as native builds that can't load on the JVM):
// its core modules are native code, so it adds none here.
package com.facebook.react.shell

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class MainReactPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}
