package ai.belnenix.core.design

/**
 * One action in a tray.
 */
data class TrayAction(
    val label: String,
    val subtitle: String? = null,
    /** Optional leading glyph. */
    val glyph: BelnenixGlyph? = null,
    /** Marks a destructive action (e.g. Delete). */
    val destructive: Boolean = false,
    val onSelect: () -> Unit,
)
