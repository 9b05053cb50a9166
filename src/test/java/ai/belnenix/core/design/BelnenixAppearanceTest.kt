/*
 * Checks that BelnenixAppearance.select stores the chosen mode in the "belnenix_appearance"
 * preferences, that a composed BelnenixTheme recomposes to follow it, and that resolveDark
 * combines the stored mode with the system setting.
 */
package ai.belnenix.core.design

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BelnenixAppearanceTest {
    private val rule = createComposeRule()
    @get:Rule val rules = withComponentActivity(rule)

    @Test fun selectPersistsTheModeAndTheThemeFollowsIt() {
        val app = RuntimeEnvironment.getApplication()
        var dark: Boolean? = null
        // The lambda writes the palette's isDark on each composition, so dark always holds the
        // most recent composed value.
        rule.setContent { BelnenixTheme { dark = BelnenixTheme.p.isDark } }
        // No night qualifier is set, so the theme starts light before any mode is chosen.
        assertEquals(false, dark)

        BelnenixAppearance.select(app, BelnenixAppearanceMode.DARK)
        // waitForIdle lets the recomposition after select run; without it dark would still hold
        // the light value.
        rule.waitForIdle()
        assertEquals(true, dark)
        // The mode is stored as a lowercase name under the key "mode".
        val stored = app.getSharedPreferences("belnenix_appearance", Context.MODE_PRIVATE).getString("mode", null)
        assertEquals("dark", stored)

        BelnenixAppearance.select(app, BelnenixAppearanceMode.LIGHT)
        // LIGHT overrides a dark system setting.
        assertFalse(BelnenixAppearance.resolveDark(systemDark = true))
        BelnenixAppearance.select(app, BelnenixAppearanceMode.SYSTEM)
        // SYSTEM passes the system value straight through, whether it is true or false.
        assertTrue(BelnenixAppearance.resolveDark(systemDark = true))
        assertFalse(BelnenixAppearance.resolveDark(systemDark = false))
    }
}
