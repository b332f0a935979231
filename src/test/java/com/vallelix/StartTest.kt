package com.vallelix

import android.content.Intent
import com.vallelix.testing.AppTestRunner
import com.vallelix.ui.activities.LauncherActivity
import com.vallelix.ui.activities.SamlLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class StartTest {
    @Test
    fun launcherSendsANewUserToSignIn() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val next: Intent = shadowOf(launcher).nextStartedActivity
        assertEquals(SamlLoginActivity::class.java.name, next.component!!.className)
        assertEquals(true, app is VallelixApplication)
    }
}
