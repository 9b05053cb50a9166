package ai.belnenix.core.design

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * User-facing appearance preference: System is the default, Light and Dark can be
 * selected explicitly.
 *
 * [preference] is Compose-observable; [resolveDark] turns it into the dark/light
 * decision. The choice is stored locally in `SharedPreferences`.
 */
object BelnenixAppearance {

    private const val PREFS_NAME = "belnenix_appearance"
    private const val KEY_MODE = "mode"

    /**
     * Stays SYSTEM until init reads the stored choice.
     */
    var preference: BelnenixAppearanceMode by mutableStateOf(BelnenixAppearanceMode.SYSTEM)
        private set

    /**
     * Read the persisted choice. Call before the first composition; [select]
     * writes afterward.
     */
    fun init(context: Context) {
        // Same file and key that select writes, so a stored choice survives restarts.
        val raw = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_MODE, null)
        // A missing or unrecognized stored value falls back to SYSTEM.
        preference = BelnenixAppearanceMode.fromStorage(raw)
    }

    /** Explicitly chooses the appearance; persisted and immediately in effect. */
    fun select(context: Context, mode: BelnenixAppearanceMode) {
        // State changes first so the theme updates at once; apply() then persists asynchronously.
        preference = mode
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, mode.storageKey)
            .apply()
    }

    /**
     * Whether the theme renders Dark, given the device's current system dark
     * setting. SYSTEM follows [systemDark]; LIGHT forces false; DARK forces true.
     */
    fun resolveDark(systemDark: Boolean): Boolean = when (preference) {
        BelnenixAppearanceMode.SYSTEM -> systemDark
        BelnenixAppearanceMode.LIGHT -> false
        BelnenixAppearanceMode.DARK -> true
    }
}
