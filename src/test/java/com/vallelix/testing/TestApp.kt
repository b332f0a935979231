package com.vallelix.testing

import android.content.Context
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.vallelix.VallelixApplication
import com.vallelix.stub.backend.BackendServer
import java.io.File

/**
 * The app as its host starts it: pointed at the backend replacement (run in-process on free ports), and with
 * the native library folder that Android gives every app and Robolectric leaves unset.
 * Robolectric makes a new application for each test in one process, so process-wide state is reset first.
 */
class TestApp : VallelixApplication() {
    override fun onCreate() {
        applicationInfo.nativeLibraryDir = File(applicationInfo.dataDir, "lib").apply { mkdirs() }.path
        getSharedPreferences("VallelixSharedPreferences", MODE_PRIVATE).edit()
            .putInt("backend_port", backend.restPort())
            .putInt("emitter_port", backend.emitterPort())
            .commit()
        // Robolectric makes a new application per test in one process; LeakCanary installs once per process.
        Class.forName("com.squareup.leakcanary.internal.LeakCanaryInternals").getDeclaredField("installedRefWatcher")
            .apply { isAccessible = true }.set(null, null)
        freshProcessLifecycle()
        super.onCreate()
    }

    /** androidx sets the process lifecycle up once per process: give this app its own, as a new process has. */
    private fun freshProcessLifecycle() {
        val owner = ProcessLifecycleOwner.get()
        fun set(name: String, value: Any) =
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        set("mRegistry", LifecycleRegistry(owner))
        set("mStartedCounter", 0)
        set("mResumedCounter", 0)
        set("mPauseSent", true)
        set("mStopSent", true)
        ProcessLifecycleOwner::class.java.getDeclaredMethod("attach", Context::class.java)
            .apply { isAccessible = true }.invoke(owner, this)
    }

    companion object {
        val backend: BackendServer by lazy {
            BackendServer.start(0, 0).also { server -> Runtime.getRuntime().addShutdownHook(Thread { server.stop() }) }
        }
    }
}
