package ai.belnenix.core.design

import androidx.compose.ui.graphics.Color

/**
 * One dock tab slot: its key, title and glyphs. [activeTint], when non-null, is the
 * color the tab carries while active.
 */
data class DockTabItem<T>(
    val key: T,
    val title: String,
    /** Outline glyph, drawn when the tab is inactive. */
    val glyphOutline: BelnenixGlyph,
    /** Solid glyph, drawn when the tab is active. */
    val glyphFilled: BelnenixGlyph,
    /** Presence dot color drawn on the tab; null = no dot. */
    val badgeColor: Color? = null,
    val activeTint: Color? = null,
)
