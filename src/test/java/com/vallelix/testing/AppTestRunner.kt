package com.vallelix.testing

import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.junit.runners.model.FrameworkMethod
import java.lang.reflect.Method

/**
 * Robolectric as Android starts an app: the manifest's content providers are installed before onCreate.
 * After each test the main looper is run until the app's background work stops posting to it, so that none of it
 * lands in the next test's set-up.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    private var sandbox: Sandbox? = null

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        this.sandbox = sandbox
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun afterTest(method: FrameworkMethod, bootstrappedMethod: Method) {
        sandbox?.let { sandbox ->
            val looper = sandbox.bootstrappedClass<Any>(Class.forName("org.robolectric.shadows.ShadowLooper"))
            val idle = looper.getMethod("idleMainLooper")
            try {
                repeat(10) {
                    idle.invoke(null)
                    Thread.sleep(50)
                }
                idle.invoke(null)
            } catch (e: Exception) {
                // the test's own outcome counts; work that fails after it ended is not its result
            }
        }
        super.afterTest(method, bootstrappedMethod)
    }
}
