/*
 * Checks two unrelated things under AppTestRunner. The first is that the test environment loads
 * the app's own application class, package, theme and layouts. The second is that PasswordScorer
 * caps at 30 any password that lacks a character class.
 */
package com.vallelix.util.password

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.vallelix.VallelixApplication
import com.vallelix.testing.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class PasswordScorerTest {

    @Test
    fun manifestAndResourcesReachTheApp() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is VallelixApplication)
        assertEquals("nl.vallelix.vallelix", app.packageName)
        assertEquals(nl.vallelix.vallelix.R.style.AppTheme, app.applicationInfo.theme)

        // The layout is inflated inside the app's own theme, so its theme attributes resolve as
        // they do in the app.
        val themed = ContextThemeWrapper(app, app.applicationInfo.theme)
        val parent = LinearLayout(themed)
        LayoutInflater.from(themed).inflate(nl.vallelix.socrates.R.layout.layout_settings_item, parent, true)
        // The id keeps the value that nl/vallelix/vallelix/R$id.java gives it (pinned by res/values/public.xml).
        assertEquals(2131296895, nl.vallelix.vallelix.R.id.itemSettingSwitch)
        assertTrue(parent.findViewById<Switch>(nl.vallelix.vallelix.R.id.itemSettingSwitch) is Switch)
    }

    @Test
    fun passwordsMissingACharacterClassAreCappedAt30() {
        val scorer = PasswordScorer()
        // Worked cases: "aaaa" scores 0. Sixteen lowercase letters and digits reach the cap of
        // exactly 30. The same string with uppercase mixed in goes above 30, which shows that the
        // missing class sets the cap, not the length.
        assertEquals(0, scorer.score("aaaa"))
        assertEquals(30, scorer.score("q7w9h3t8z4k2p6x5"))
        assertTrue(scorer.score("q7W9h3T8z4K2p6X5") > 30)
    }
}
