// Stand-in for React Native's ReactInstanceManager (served only as native builds that can't load on the JVM):
// no JS runtime is built. Creating the context instantiates the packages' native modules, so they run as Java code.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.NativeModuleCallExceptionHandler
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.common.LifecycleState

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

class ReactInstanceManager internal constructor(
    private val application: Application,
    private val packages: List<ReactPackage>,
    private val exceptionHandler: NativeModuleCallExceptionHandler?
) {
    private var started = false

    var currentReactContext: ReactApplicationContext? = null
        private set

    private var nativeModules: List<NativeModule> = emptyList()

    fun hasStartedCreatingInitialContext(): Boolean = started

    /**
     * React Native builds the context on a background thread and throws on a second call; this
     * stub builds it before returning and does nothing on a second call.
     */
    fun createReactContextInBackground() {
        if (started) return
        started = true
        val context = ReactApplicationContext(application)
        nativeModules = try {
            packages.flatMap { it.createNativeModules(context) }
        } catch (e: Exception) {
            exceptionHandler?.handleException(e) ?: throw e
            emptyList()
        }
        currentReactContext = context
    }

    fun destroy() {
        started = false
        currentReactContext = null
        nativeModules = emptyList()
    }

    companion object {
        @JvmStatic
        fun builder() = ReactInstanceManagerBuilder()
    }
}

class ReactInstanceManagerBuilder {
    private var application: Application? = null
    private val packages = mutableListOf<ReactPackage>()
    private var exceptionHandler: NativeModuleCallExceptionHandler? = null

    fun setApplication(application: Application) = apply { this.application = application }
    /**
     * Unlike React Native's builder, the setters that return plain this drop their argument.
     */
    fun setBundleAssetName(name: String) = this
    fun setJSMainModulePath(path: String) = this
    fun addPackage(reactPackage: ReactPackage) = apply { packages.add(reactPackage) }
    fun setUseDeveloperSupport(use: Boolean) = this
    fun setInitialLifecycleState(state: LifecycleState) = this
    fun setNativeModuleCallExceptionHandler(handler: NativeModuleCallExceptionHandler) = apply { exceptionHandler = handler }

    fun build() = ReactInstanceManager(
        checkNotNull(application) { "Application property has not been set with this builder" },
        packages.toList(),
        exceptionHandler
    )
}
