package ai.belnenix.core.design

/**
 * One action in a tray. Some screens build it with `text`, `systemImage` and `onClick` for
 * [label], [glyph] and [onSelect].
 */
class TrayAction(
    label: String? = null,
    val subtitle: String? = null,
    /** Optional leading glyph. */
    glyph: BelnenixGlyph? = null,
    /** Marks a destructive action (e.g. Delete). */
    val destructive: Boolean = false,
    text: String? = null,
    systemImage: BelnenixGlyph? = null,
    onClick: (() -> Unit)? = null,
    onSelect: (() -> Unit)? = null,
) {
    val label: String = label ?: text.orEmpty()
    val glyph: BelnenixGlyph? = glyph ?: systemImage
    val onSelect: () -> Unit = onSelect ?: onClick ?: {}
}
