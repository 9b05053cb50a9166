/*
 * Appearance modes and their stored strings; null or unrecognised stored values read back as
 * SYSTEM.
 */
package ai.belnenix.core.design

enum class BelnenixAppearanceMode(val storageKey: String) {
    SYSTEM("system"), LIGHT("light"), DARK("dark");

    companion object {
        fun fromStorage(raw: String?): BelnenixAppearanceMode =
            entries.firstOrNull { it.storageKey == raw } ?: SYSTEM
    }
}
