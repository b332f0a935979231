// Stand-ins for React Native's bridge classes (served only as native builds that can't load on the JVM):
// native modules and the maps they exchange, without a JS runtime.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper

interface JavaScriptModule

interface NativeModule {
    fun getName(): String
}

fun interface NativeModuleCallExceptionHandler {
    fun handleException(e: Exception)
}

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

open class ReactContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null

    fun runOnUiQueueThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
    }

    /** No JS runtime runs here, so no JS module receives calls. */
    fun <T : JavaScriptModule> getJSModule(moduleInterface: Class<T>): T? = null
}

class ReactApplicationContext(base: Context) : ReactContext(base)

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    protected val currentActivity: Activity? get() = reactApplicationContext.currentActivity

    open fun getConstants(): MutableMap<String, Any>? = null
}

interface ReadableArray {
    fun size(): Int
    fun getString(index: Int): String?
}

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun getString(name: String): String?
    fun getBoolean(name: String): Boolean
    fun getInt(name: String): Int
    fun getMap(name: String): ReadableMap?
    fun getArray(name: String): ReadableArray?
}

/** Values are held as given: String, Boolean, Number, ReadableMap or ReadableArray. */
open class ReadableNativeMap(protected val values: MutableMap<String, Any?> = LinkedHashMap()) : ReadableMap {
    override fun hasKey(name: String) = values.containsKey(name)
    override fun getString(name: String) = values[name] as String?
    override fun getBoolean(name: String) = values[name] as Boolean
    override fun getInt(name: String) = (values[name] as Number).toInt()
    override fun getMap(name: String) = values[name] as ReadableMap?
    override fun getArray(name: String) = values[name] as ReadableArray?
}

class WritableNativeMap : ReadableNativeMap() {
    fun putString(key: String, value: String?) {
        values[key] = value
    }
}
