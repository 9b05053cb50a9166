/*
 * Defines the bottom dock entries, each pairing a title string resource with outline and filled
 * glyphs.
 */
package ai.belnenix.app.ui

import ai.belnenix.app.R
import ai.belnenix.core.design.BelnenixGlyph

// Bottom dock — 4 tabs: Now, Spaces, Memory, Me.
enum class MainTab(val titleRes: Int, val glyphOutline: BelnenixGlyph, val glyphFilled: BelnenixGlyph) {
    /**
     * Each entry passes the same glyph for both the outline and filled slots.
     */
    NOW(R.string.tab_now, BelnenixGlyph.DOCK_NOW, BelnenixGlyph.DOCK_NOW),
    SPACES(R.string.tab_spaces, BelnenixGlyph.DOCK_SPACES, BelnenixGlyph.DOCK_SPACES),
    /**
     * TASTE takes its title from tab_memory and uses the memory dock glyph.
     */
    TASTE(R.string.tab_memory, BelnenixGlyph.DOCK_MEMORY, BelnenixGlyph.DOCK_MEMORY),
    ME(R.string.tab_me, BelnenixGlyph.DOCK_ME, BelnenixGlyph.DOCK_ME),
}
