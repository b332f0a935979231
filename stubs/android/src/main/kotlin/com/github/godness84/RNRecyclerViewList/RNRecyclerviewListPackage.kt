// Stand-in for react-native-recyclerview-list's package (served only as a native Android build that can't
// load on the JVM): it adds view managers only, none here.
package com.github.godness84.RNRecyclerViewList

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class RNRecyclerviewListPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}
