package ai.belnenix.core.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit

/**
 * Arguments are positional. Each color must sit in the same slot as its counterpart in
 * DarkBelnenixPalette, so inserting or reordering one entry shifts every color after it.
 */
val LightBelnenixPalette = BelnenixPalette(
    false,
    Color(0xFFF6F6F8), Color(0xFFFFFFFF), Color(0x0F1C1C1C), Color(0xFF6B7080),
    Color(0xFF2F7BF6), Color(0xFFFFFFFF), Color(0xFFFFFFFF), Color(0x0D101114),
    Color(0xFFFFFFFF), Color(0xFFF8F9FC), Color(0xFFF2F4F8), Color(0xFFF4F5F8),
    Color(0xFFFFFFFF), Color(0x1C101114), Color(0xFF272932), Color(0xFF101114),
    Color(0xFFFFFFFF), Color(0xFFF3F4F8), Color(0xFF101114), Color(0xFF1F2228),
    Color(0x0A101114), Color(0x14101114), Color(0xFF242730), Color(0xFFF4F5F8),
    Color(0x0F101114), Color(0xFF525560), Color(0xFF6C6F79), Color(0xFF8E909A),
    Color(0x11101114), Color(0x1E101114), Color(0xFF101114), Color(0xFFFFFFFF),
    Color(0x11465D88), Color(0x8A4D6591), Color(0x1A465D88), Color(0xFF2C313D),
    Color(0xFF6366F1), Color(0x166366F1), Color(0xFFDC2626), Color(0xFFB91C1C),
    Color(0x12DC2626), Color(0xFF16A34A), Color(0xFFD97706), Color(0x16D97706),
    Color(0xFFF5842E), Color(0x12101114), Color(0x0D101114), Color(0x0F101114),
    Color(0xFFF7F8FA), Color(0x12101114), Color(0x12101114), Color(0x0C101114),
    Color(0xFFFFFFFF), Color(0xD6F8F8FA), Color(0xFFEAECEF), Color(0x0F101114),
    Color(0xFFFFFFFF), Color(0x12101114), Color(0xEBFFFFFF), Color(0x28000000),
    Color(0xFFF7F8FA), Color(0xEDFFFFFF), Color(0x14101114), Color(0xF7FCFCFD),
    Color(0x16101114), Color(0xFFDDE8FF), Color(0xFFE2E4FF), Color(0xFFB9A7FF),
    Color(0xFF9FD2FF), Color(0xFFFFC49B), Color(0xFFFFB3D6), Color(0xFFFBFBFD),
    null,
)

/**
 * This uses the same slot order as LightBelnenixPalette. Only the leading flag and the color values
 * differ.
 */
val DarkBelnenixPalette = BelnenixPalette(
    true,
    Color(0xFF08080A), Color(0xFF0D0D0F), Color(0x1AFFFFFF), Color(0xFF9A9EAB),
    Color(0xFF4F8FF7), Color(0xFF2A2B31), Color(0xFF1C1C1E), Color(0x14FFFFFF),
    Color(0xFF121216), Color(0xFF14151B), Color(0xFF1B1C23), Color(0xFF131418),
    Color(0xFF262830), Color(0x24FFFFFF), Color(0xFFFFFFFF), Color(0xFFECEDF2),
    Color(0xFF16171C), Color(0xFF111216), Color(0xFFF2F3F7), Color(0xFFEBEDF3),
    Color(0x13FFFFFF), Color(0x1CFFFFFF), Color(0xFFE4E6EE), Color(0xFF1F2026),
    Color(0x17FFFFFF), Color(0xFFA4A7B3), Color(0xFF8F929E), Color(0xFF878A98),
    Color(0x14FFFFFF), Color(0x24FFFFFF), Color(0xFFF5F6F8), Color(0xFF121316),
    Color(0x1888A2D6), Color(0x8F88A2D6), Color(0x2488A2D6), Color(0xFFD4D8E4),
    Color(0xFF7C7FF5), Color(0x2E7C7FF5), Color(0xFFFF453A), Color(0xFFFF9A95),
    Color(0x1FFF453A), Color(0xFF30D158), Color(0xFFFFB340), Color(0x24FFB340),
    Color(0xFFFF9A4D), Color(0x16FFFFFF), Color(0x14FFFFFF), Color(0x1AFFFFFF),
    Color(0x0AFFFFFF), Color(0x11FFFFFF), Color(0x1CFFFFFF), Color(0x12FFFFFF),
    Color(0xFF2C2D35), Color(0xCC181920), Color(0xFF15161B), Color(0x12FFFFFF),
    Color(0xFF22232A), Color(0x17FFFFFF), Color(0x29FFFFFF), Color(0x6B000000),
    Color(0xFF121317), Color(0xEB1C1D24), Color(0x1CFFFFFF), Color(0xF526272E),
    Color(0x24FFFFFF), Color(0xFF17223B), Color(0xFF1F1C3A), Color(0xFF53459E),
    Color(0xFF28578F), Color(0xFF7D4930), Color(0xFF753559), Color(0xFF0A0A0D),
    null,
)

// Platform text style: font padding off so text boxes hug the glyphs.
private val BelnenixPlatformText = PlatformTextStyle(includeFontPadding = false)
/**
 * Center splits the extra line height evenly above and below the glyphs. Trim.None keeps that
 * space on the first and last lines too. For example, 14sp text on a 20sp line gets about 3sp on
 * each side, so stacked text blocks keep their full rhythm.
 */
private val BelnenixLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)
private val BelnenixTrimmedLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.Both,
)

/**
 * Because this is static, a new palette recomposes the whole subtree under the provider, not just
 * its readers. Content drawn with no BelnenixTheme above it gets the light palette.
 */
val LocalBelnenixPalette = staticCompositionLocalOf { LightBelnenixPalette }

/** True while creatures should pause their work. */
val LocalCreaturesPaused = staticCompositionLocalOf { false }

/**
 * Builds a type style with platform font padding off and centered line height. With
 * [trimLineSpacing] the extra line height above the first line and below the last is trimmed.
 */
internal fun belnenixText(
    fontSize: TextUnit,
    lineHeight: TextUnit,
    fontWeight: FontWeight = FontWeight.Normal,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    fontFamily: FontFamily? = null,
    tabularNums: Boolean = false,
    trimLineSpacing: Boolean = false,
): TextStyle = TextStyle(
    fontFamily = fontFamily,
    fontFeatureSettings = if (tabularNums) "tnum" else null,
    fontWeight = fontWeight,
    fontSize = fontSize,
    lineHeight = lineHeight,
    letterSpacing = letterSpacing,
    platformStyle = BelnenixPlatformText,
    lineHeightStyle = if (trimLineSpacing) BelnenixTrimmedLineHeight else BelnenixLineHeight,
)

/** Dark mode defaults to the [BelnenixAppearance] choice resolved against the system setting. */
@Composable
fun BelnenixTheme(
    darkTheme: Boolean = BelnenixAppearance.resolveDark(isSystemInDarkTheme()),
    creaturesPaused: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Only the two fixed palette instances are ever provided, so a theme switch swaps one shared
    // object for the other.
    val palette = if (darkTheme) DarkBelnenixPalette else LightBelnenixPalette
    // Both locals are provided together. Nesting a BelnenixTheme resets the pause flag to false
    // unless it is passed again.
    CompositionLocalProvider(
        LocalBelnenixPalette provides palette,
        LocalCreaturesPaused provides creaturesPaused,
        content = content,
    )
}
