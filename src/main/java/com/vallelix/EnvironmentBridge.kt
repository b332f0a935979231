package com.vallelix

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/** Process checks around restarting the app for an environment switch. */
object EnvironmentBridge {

    private const val PHOENIX_PROCESS_SUFFIX = ":phoenix"

    /** True in the short-lived process that restarts the app; it must not initialise anything. */
    @JvmStatic
    fun isPhoenixProcess(context: Context): Boolean {
        val pid = Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.runningAppProcesses.orEmpty()
            .any { it.pid == pid && it.processName.endsWith(PHOENIX_PROCESS_SUFFIX) }
    }
}
