/*
 * Shared buttons, all but the chip, glass circle and check box drawn through ButtonRow. The
 * caller's modifier supplies the size, shape, fill and padding, and ButtonRow adds dimming, click
 * handling and centred content with 7dp gaps. The public buttons accept several names for the same
 * input and take the first non-null one through elvis chains. A missing callback becomes a no-op,
 * so the button stays tappable, and a missing label becomes an empty string. Colours come from
 * BelnenixTheme.p at composition time. Only BelnenixPrimaryButton exposes an enabled switch.
 */
package ai.belnenix.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Buttons. Screens name the label `label`, `text` or `title` and the callback `onClick` or
// `action`; each button takes all of them and uses the first one given.

/** The row every button is built on: clipped, filled, clickable, content centred. */
@Composable
private fun ButtonRow(
    modifier: Modifier,
    onClick: () -> Unit,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = Row(
    modifier = modifier
        .alpha(if (enabled) 1f else 0.4f)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
    horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
    verticalAlignment = Alignment.CenterVertically,
    content = content,
)

/**
 * Label text in the bodyStrong style and the given colour, kept to one line and cut with an
 * ellipsis when too long.
 */
@Composable
private fun ButtonLabel(text: String, color: Color) =
    BasicText(text, style = BelnenixTheme.t.bodyStrong.copy(color = color), maxLines = 1, overflow = TextOverflow.Ellipsis)

/** The main action: porcelain fill, or red when the action is dangerous. */
@Composable
fun BelnenixPrimaryButton(
    label: String? = null,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    text: String? = null,
    title: String? = null,
    action: (() -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    danger: Boolean = false,
    destructive: Boolean = false,
    redTint: Boolean = false,
) {
    val p = BelnenixTheme.p
    // Any one of the three flags turns the button red; for example, destructive = true on its own
    // is enough.
    val red = danger || destructive || redTint
    val shape = RoundedCornerShape(14.dp)
    // onClick wins over action. When enabled is false, ButtonRow draws the button at 40% opacity
    // and ignores taps.
    ButtonRow(
        modifier.heightIn(min = BelnenixMetrics.keyHeight).clip(shape).background(if (red) p.red else p.porcelain, shape)
            .padding(horizontal = 18.dp),
        onClick ?: action ?: {},
        enabled,
    ) {
        // The optional icon sits before the label, 7dp apart.
        icon?.invoke()
        // The label is chosen as label, then text, then title, then empty. White ink is used on
        // red, and porcelainText on the porcelain fill.
        ButtonLabel(label ?: text ?: title.orEmpty(), if (red) Color.White else p.porcelainText)
    }
}

/** The secondary action: a raised key with an optional glyph before or after the label. */
@Composable
fun BelnenixKeycapButton(
    label: String? = null,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    text: String? = null,
    title: String? = null,
    action: (() -> Unit)? = null,
    glyph: BelnenixGlyph? = null,
    leadingGlyph: BelnenixGlyph? = null,
    trailingGlyph: BelnenixGlyph? = null,
) {
    val p = BelnenixTheme.p
    val shape = RoundedCornerShape(14.dp)
    // No enabled flag is passed, so this button is always at full opacity and tappable.
    ButtonRow(
        modifier.heightIn(min = BelnenixMetrics.keyHeight).clip(shape).background(p.keycap, shape)
            .border(BelnenixMetrics.hairline, p.tileEdge, shape).padding(horizontal = 16.dp),
        onClick ?: action ?: {},
    ) {
        (glyph ?: leadingGlyph)?.let { BelnenixIcon(it, p.text, size = 14.dp) }
        // glyph wins over leadingGlyph, so at most one leading glyph is drawn, at 14dp. The
        // trailing glyph is drawn smaller.
        ButtonLabel(label ?: text ?: title.orEmpty(), p.text)
        trailingGlyph?.let { BelnenixIcon(it, p.text, size = 12.dp) }
    }
}

/**
 * A small pill. Its ink is whichever of [tint], [color], [tintText] or [accent] the caller gives;
 * [selected] fills it.
 */
@Composable
fun BelnenixChip(
    text: String,
    onClick: (() -> Unit)? = null,
    color: Color? = null,
    glyph: BelnenixGlyph? = null,
    selected: Boolean = false,
    tint: Color? = null,
    tintText: Color? = null,
    accent: Color? = null,
) {
    val p = BelnenixTheme.p
    // The first colour given wins: with both tint and color set, tint is used. With none set,
    // text2 is used.
    val ink = tint ?: color ?: tintText ?: accent ?: p.text2
    // selected changes only the fill, not the ink. The click handler and button role are added
    // only when onClick is given.
    Row(
        modifier = Modifier
            .height(28.dp)
            .clip(CircleShape)
            .background(if (selected) p.selected else p.chip, CircleShape)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        glyph?.let { BelnenixIcon(it, ink, size = 12.dp) }
        BasicText(text, style = BelnenixTheme.t.captionMedium.copy(color = ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A round glass button holding one glyph; some callers name them [icon] and [action]. */
@Composable
fun GlassCircleButton(
    glyph: BelnenixGlyph? = null,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    size: Dp = BelnenixMetrics.circleButtonSize,
    iconSize: Dp = 15.dp,
    icon: BelnenixGlyph? = null,
    action: (() -> Unit)? = null,
) {
    // A glass radius of half the size makes the button round. It stays clickable even when neither
    // onClick nor action is given.
    Box(
        modifier = modifier
            .size(size)
            .belnenixGlass(size / 2)
            .clickable(role = Role.Button, onClick = onClick ?: action ?: {}),
        contentAlignment = Alignment.Center,
    ) {
        (glyph ?: icon)?.let { BelnenixIcon(it, BelnenixTheme.p.text, size = iconSize) }
    }
}

/** A full capsule with a leading glyph, on the pairing screen. */
@Composable
fun CapsulePrimaryButton(label: String, glyph: BelnenixGlyph, onClick: () -> Unit, modifier: Modifier, height: Dp) {
    val p = BelnenixTheme.p
    // Clipping to a circle shape rounds the ends fully at any height, which gives the capsule.
    ButtonRow(modifier.height(height).clip(CircleShape).background(p.porcelain, CircleShape), onClick) {
        BelnenixIcon(glyph, p.porcelainText, size = 18.dp)
        ButtonLabel(label, p.porcelainText)
    }
}

/** The glass counterpart of [CapsulePrimaryButton]. */
@Composable
fun CapsuleGlassButton(label: String, glyph: BelnenixGlyph, onClick: () -> Unit, modifier: Modifier, height: Dp) {
    val p = BelnenixTheme.p
    // A glass radius of half the height gives the same capsule. The glyph here is violet rather
    // than porcelain.
    ButtonRow(modifier.height(height).belnenixGlass(height / 2), onClick) {
        BelnenixIcon(glyph, p.violet, size = 17.dp)
        ButtonLabel(label, p.text)
    }
}

/** A small key beside a section title, e.g. Refresh. */
@Composable
fun MiniKeyButton(text: String, onClick: () -> Unit) {
    val p = BelnenixTheme.p
    // A fixed 26dp height. The text is not limited to one line.
    ButtonRow(Modifier.height(26.dp).clip(CircleShape).background(p.chip, CircleShape).padding(horizontal = 10.dp), onClick) {
        BasicText(text, style = BelnenixTheme.t.captionStrong.copy(color = p.text2))
    }
}

/** A check box with its label; a tap anywhere on the row toggles it. */
@Composable
fun RememberCheckView(checked: Boolean, label: String, onToggle: () -> Unit) {
    // The check box keeps no state of its own: it draws checked as given, and the caller must flip
    // its own state in onToggle.
    val p = BelnenixTheme.p
    val box = RoundedCornerShape(5.dp)
    Row(
        modifier = Modifier.clickable(role = Role.Checkbox, onClick = onToggle).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When checked, the box has a violet fill and border with a white check mark. When
        // unchecked, it is transparent with a lineStrong border and no glyph.
        Box(
            Modifier
                .size(18.dp)
                .clip(box)
                .background(if (checked) p.violet else Color.Transparent, box)
                .border(1.dp, if (checked) p.violet else p.lineStrong, box),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) BelnenixIcon(BelnenixGlyph.CHECK, Color.White, size = 12.dp)
        }
        BasicText(label, style = BelnenixTheme.t.footnote.copy(color = p.secondary))
    }
}
