package ai.belnenix.core.design

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The colours every screen draws with. Theme.kt builds the light and the dark instance
 * positionally, so the order here is the order of its slots; comments give the light / dark values.
 * Slots no screen reads by name are called slotNN after their position.
 */
@Immutable
class BelnenixPalette(
    val isDark: Boolean,
    // Base: page, chat canvas, hairline, muted grey, unread blue.
    val bg: Color, // F6F6F8 / 08080A
    val chatCanvas: Color, // FFFFFF / 0D0D0F
    val line: Color,
    val muted: Color, // 6B7080 / 9A9EAB
    val unread: Color, // 2F7BF6 / 4F8FF7
    // Raised keys and tiles, then paper and the code block.
    val keycap: Color, // FFFFFF / 2A2B31
    val tile: Color, // FFFFFF / 1C1C1E
    val tileEdge: Color,
    val paper: Color, // FFFFFF / 121216
    val codePaper: Color, // F8F9FC / 14151B
    val codeHeader: Color, // F2F4F8 / 1B1C23
    val codeWell: Color, // F4F5F8 / 131418
    val lift: Color, // FFFFFF / 262830
    val liftEdge: Color,
    val codeInk: Color, // 272932 / FFFFFF
    // Ink, with the two cards stacked behind the decision deck.
    val text: Color, // 101114 / ECEDF2
    val deckBack1: Color, // FFFFFF / 16171C
    val deckBack2: Color, // F3F4F8 / 111216
    val text0: Color, // 101114 / F2F3F7
    val text2: Color, // 1F2228 / EBEDF3
    val chip: Color,
    val selected: Color,
    val prose: Color, // 242730 / E4E6EE
    val well: Color, // F4F5F8 / 1F2026
    val wellEdge: Color,
    val secondary: Color, // 525560 / A4A7B3
    val label: Color, // 6C6F79 / 8F929E
    val slot28: Color, // 8E909A / 878A98
    val slot29: Color,
    val lineStrong: Color,
    // Inverted porcelain: dark in light mode, white in dark mode.
    val porcelain: Color, // 101114 / F5F6F8
    val porcelainText: Color, // FFFFFF / 121316
    // Slate quote tints.
    val quoteFill: Color,
    val quoteBar: Color,
    val slot35: Color,
    val quoteText: Color, // 2C313D / D4D8E4
    // Accents.
    val violet: Color, // 6366F1 / 7C7FF5
    val violetSoft: Color,
    val red: Color, // DC2626 / FF453A
    val redText: Color, // B91C1C / FF9A95
    val redSoft: Color,
    val green: Color, // 16A34A / 30D158
    val amber: Color, // D97706 / FFB340
    val slot44: Color, // amber, soft
    val sparkleWarm: Color, // F5842E / FF9A4D
    val slot46: Color,
    val slot47: Color,
    val slot48: Color,
    val cardWell: Color, // F7F8FA / 4% white
    val cardWellEdge: Color,
    val slot51: Color,
    val slot52: Color,
    // Dock and glass, the user's own turn, card surfaces.
    val dockThumb: Color, // FFFFFF / 2C2D35
    val glass: Color, // 84% F8F8FA / 80% 181920
    val youFill: Color, // EAECEF / 15161B
    val youEdge: Color,
    val surface: Color, // FFFFFF / 22232A
    val surfaceEdge: Color,
    val glassEdge: Color,
    // Overlays.
    val scrim: Color,
    val sheet: Color, // F7F8FA / 121317
    val popover: Color,
    val popoverEdge: Color,
    val floating: Color,
    val floatEdge: Color,
    // Aurora behind the pairing screen and the Now glow: blue, indigo, violet, sky, peach, pink, base.
    val aurora1: Color,
    val aurora2: Color,
    val aurora3: Color,
    val aurora4: Color,
    val aurora5: Color,
    val aurora6: Color,
    val auroraBase: Color, // FBFBFD / 0A0A0D
    val slot73: Color?,
)
