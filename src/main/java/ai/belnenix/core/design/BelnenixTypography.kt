/*
 * Text styles are fixed values, each built once by belnenixText from two sp values, a weight, and
 * optionally letter spacing, a font family and a trimLineSpacing flag. Call sites read them
 * through BelnenixTheme.t. The proportional styles run roughly largest first, and several share
 * the same two sp values and differ only in weight.
 */
package ai.belnenix.core.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 字阶 token */
object BelnenixTypography {
    /**
     * Letter spacing tightens with size: display uses -0.8sp at 30sp, and spaceHeader eases to
     * -0.1sp at 13sp. Only sectionLabel goes positive, at 0.1sp.
     */
    val display = belnenixText(30.sp, 36.sp, FontWeight.Bold, letterSpacing = (-0.8).sp)
    val largeTitle = belnenixText(26.sp, 32.sp, FontWeight.SemiBold, letterSpacing = (-0.5).sp)
    val nowHero = belnenixText(22.sp, 28.sp, FontWeight.SemiBold, letterSpacing = (-0.4).sp)
    val soulTitle = belnenixText(19.sp, 24.sp, FontWeight.SemiBold, letterSpacing = (-0.3).sp)
    val topicTitle = belnenixText(17.5.sp, 23.sp, FontWeight.Bold, letterSpacing = (-0.25).sp)
    val headline = belnenixText(17.sp, 22.sp, FontWeight.SemiBold, letterSpacing = (-0.2).sp)
    /**
     * Entries that pass no letterSpacing, such as composerInput, take belnenixText's default for
     * it.
     */
    val composerInput = belnenixText(16.5.sp, 22.sp, FontWeight.Normal)
    val mirrorLead = belnenixText(16.sp, 24.sp, FontWeight.Normal, letterSpacing = (-0.15).sp)
    val meRowTitle = belnenixText(16.sp, 21.sp, FontWeight.Normal, letterSpacing = (-0.15).sp)
    val meRowAction = belnenixText(16.sp, 21.sp, FontWeight.Medium, letterSpacing = (-0.15).sp)
    val pairSubtitle = belnenixText(15.5.sp, 22.5.sp, FontWeight.Normal)
    val mirrorQuestion = belnenixText(15.5.sp, 22.5.sp, FontWeight.Medium, letterSpacing = (-0.15).sp)
    /**
     * body, bodyMedium and bodyStrong share 15sp and 21sp and differ in weight. bodyStrong also
     * tightens to -0.18sp.
     */
    val body = belnenixText(15.sp, 21.sp, FontWeight.Normal, letterSpacing = (-0.15).sp)
    val bodyMedium = belnenixText(15.sp, 21.sp, FontWeight.Medium, letterSpacing = (-0.15).sp)
    val bodyStrong = belnenixText(15.sp, 21.sp, FontWeight.SemiBold, letterSpacing = (-0.18).sp)
    val botCardTitle = belnenixText(14.5.sp, 19.sp, FontWeight.SemiBold, letterSpacing = (-0.15).sp)
    /**
     * prose keeps body's 15sp but passes 23.5sp instead of 21sp as its second value.
     */
    val prose = belnenixText(15.sp, 23.5.sp, FontWeight.Normal)
    val rowSub = belnenixText(13.5.sp, 18.5.sp, FontWeight.Normal)
    val rowSubMedium = belnenixText(13.5.sp, 18.5.sp, FontWeight.Medium)
    /**
     * trimLineSpacing is set only from footnote onward, and there on every entry except
     * segmentLatin and segmentLatinStrong.
     */
    val footnote = belnenixText(13.sp, 18.sp, FontWeight.Normal, trimLineSpacing = true)
    val footnoteMedium = belnenixText(13.sp, 18.sp, FontWeight.Medium, trimLineSpacing = true)
    val footnoteStrong = belnenixText(13.sp, 18.sp, FontWeight.SemiBold, trimLineSpacing = true)
    val spaceHeader = belnenixText(13.sp, 17.sp, FontWeight.SemiBold, letterSpacing = (-0.1).sp, trimLineSpacing = true)
    val sectionLabel = belnenixText(12.5.sp, 16.sp, FontWeight.SemiBold, letterSpacing = 0.1.sp, trimLineSpacing = true)
    val segmentLatin = belnenixText(12.5.sp, 16.sp, FontWeight.Medium)
    val segmentLatinStrong = belnenixText(12.5.sp, 16.sp, FontWeight.SemiBold)
    val subtleLink = belnenixText(12.5.sp, 17.sp, FontWeight.Normal, trimLineSpacing = true)
    val subtleLinkMedium = belnenixText(12.5.sp, 17.sp, FontWeight.Medium, trimLineSpacing = true)
    val subtleLinkStrong = belnenixText(12.5.sp, 17.sp, FontWeight.SemiBold, trimLineSpacing = true)
    val caption = belnenixText(12.sp, 16.sp, FontWeight.Normal, trimLineSpacing = true)
    val captionMedium = belnenixText(12.sp, 16.sp, FontWeight.Medium, trimLineSpacing = true)
    val captionStrong = belnenixText(12.sp, 16.sp, FontWeight.SemiBold, trimLineSpacing = true)
    val receipt = belnenixText(11.5.sp, 15.sp, FontWeight.Normal, trimLineSpacing = true)
    val kicker = belnenixText(11.5.sp, 15.sp, FontWeight.SemiBold, trimLineSpacing = true)
    val micro = belnenixText(11.sp, 14.sp, FontWeight.SemiBold, trimLineSpacing = true)
    val microRegular = belnenixText(11.sp, 14.sp, FontWeight.Normal, trimLineSpacing = true)
    /**
     * The four mono styles switch to FontFamily.Monospace. command is the largest of them, at 15sp
     * and SemiBold, yet is listed last.
     */
    val mono = belnenixText(13.sp, 18.5.sp, FontWeight.Normal, fontFamily = FontFamily.Monospace, trimLineSpacing = true)
    val monoSmall = belnenixText(12.sp, 16.sp, FontWeight.Medium, fontFamily = FontFamily.Monospace, trimLineSpacing = true)
    val monoMicro = belnenixText(11.sp, 14.5.sp, FontWeight.Medium, fontFamily = FontFamily.Monospace, trimLineSpacing = true)
    val command = belnenixText(15.sp, 20.5.sp, FontWeight.SemiBold, fontFamily = FontFamily.Monospace, trimLineSpacing = true)
}
