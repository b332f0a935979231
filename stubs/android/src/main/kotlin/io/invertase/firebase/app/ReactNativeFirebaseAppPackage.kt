// Stand-in for React Native Firebase's app package (served only as a native Android build that can't load
// on the JVM): the app uses Firebase directly, so it adds no modules here.
package io.invertase.firebase.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class ReactNativeFirebaseAppPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}
