// Stand-in for React Native Firebase's Crashlytics package (served only as a native Android build that can't
// load on the JVM): the app reports through Firebase Crashlytics directly, so it adds no modules here.
package io.invertase.firebase.crashlytics

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class ReactNativeFirebaseCrashlyticsPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}
