/*
 * Layers app-wide overlays over the screen content: a dimming scrim, a top-end popover menu, a
 * centred confirm card and a bottom action tray. Which of these show is decided by
 * OverlayController's activeTray, activeTopMenu and activeConfirm, read on each recomposition, and
 * they are stacked in a fixed z-order inside one Box. Scrim taps, outside taps, back presses, the
 * cancel button, the confirm button and action rows all call controller.dismiss, and the confirm
 * and row callbacks run only after that call. The tray's content comes from trayBody inside
 * PorcelainBottomSheet, and ActionRows draws the rows for both the menu and the tray.
 */
package ai.belnenix.core.design

import ai.belnenix.app.R

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun BelnenixOverlayHost(
    controller: OverlayController,
    content: @Composable () -> Unit,
) {
    val p = BelnenixTheme.p
    val tray = controller.activeTray
    val topMenu = controller.activeTopMenu
    val confirm = controller.activeConfirm
    // Only the tray and the confirm card dim the screen; the top menu has no scrim and relies on
    // the transparent click-catcher below to close on outside taps.
    val scrimVisible = tray != null || confirm != null

    // Box children draw in declaration order, so the stack from bottom to top is content, scrim,
    // click-catcher, top menu, confirm card, tray.
    Box(Modifier.fillMaxSize()) {
        content()

        // Scrim.
        AnimatedVisibility(
            visible = scrimVisible,
            enter = fadeIn(tween(150)),
            exit = fadeOut(tween(130)),
        ) {
            // indication = null removes the ripple, so tapping the dimmed area simply dismisses
            // without a visible press effect.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(p.scrim)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = controller::dismiss,
                    )
            )
        }

        // Transparent click-catcher behind the top menu so taps outside it dismiss it.
        if (topMenu != null) {
            // Composed inside the if, this back handler exists only while a top menu is active and
            // leaves composition as soon as activeTopMenu becomes null.
            BackHandler { controller.dismiss() }
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = controller::dismiss,
                    )
            )
        }

        // TransformOrigin(1f, 0f) is the top-right corner, so the menu scales out of the same
        // TopEnd corner it is aligned to.
        val topMenuOrigin = TransformOrigin(1f, 0f)
        AnimatedVisibility(
            visible = topMenu != null,
            enter = scaleIn(tween(160), initialScale = 0.9f, transformOrigin = topMenuOrigin) + fadeIn(tween(140)),
            exit = scaleOut(tween(120), targetScale = 0.92f, transformOrigin = topMenuOrigin) + fadeOut(tween(110)),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 50.dp, end = 16.dp),
        ) {
            // AnimatedVisibility keeps composing its content during the exit animation, when
            // topMenu is already null, so the check is needed before reading topMenu.actions.
            if (topMenu != null) {
                val shape = RoundedCornerShape(18.dp)
                Column(
                    Modifier
                        .width(216.dp)
                        .shadow(
                            elevation = 16.dp,
                            shape = shape,
                            ambientColor = Color.Black.copy(alpha = 0.16f),
                            spotColor = Color.Black.copy(alpha = 0.18f),
                        )
                        .clip(shape)
                        .background(p.popover, shape)
                        .border(BelnenixMetrics.hairline, p.popoverEdge, shape)
                        .padding(vertical = 6.dp)
                ) {
                    ActionRows(topMenu.actions, p, controller)
                }
            }
        }

        // Centred confirm card.
        AnimatedVisibility(
            visible = confirm != null,
            enter = scaleIn(tween(160), initialScale = 0.94f) + fadeIn(tween(140)),
            exit = scaleOut(tween(120), targetScale = 0.95f) + fadeOut(tween(110)),
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 28.dp),
        ) {
            // The let serves the same purpose as the top-menu null check: during the exit
            // animation confirm is null and nothing is drawn.
            confirm?.let { request ->
                BackHandler { controller.dismiss() }
                // The empty clickable consumes taps on the card, including its padding, so they do
                // not fall through to the scrim underneath and dismiss it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .belnenixFloating(BelnenixMetrics.cardRadius)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {}
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    BasicText(request.title, style = BelnenixTheme.t.headline.copy(color = p.text))
                    BasicText(request.message, style = BelnenixTheme.t.body.copy(color = p.secondary))
                    Spacer(Modifier.height(4.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // A null cancelTitle falls back to the overlay_cancel string resource;
                        // confirmTitle has no such fallback.
                        BelnenixKeycapButton(
                            title = request.cancelTitle ?: stringResource(R.string.overlay_cancel),
                            onClick = controller::dismiss,
                            modifier = Modifier.weight(1f),
                        )
                        // The controller is dismissed before onConfirm runs, so the callback runs
                        // after the confirm card has been asked to close.
                        BelnenixPrimaryButton(
                            title = request.confirmTitle,
                            onClick = {
                                controller.dismiss()
                                request.onConfirm()
                            },
                            destructive = request.destructive,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }

        // Bottom action tray.
        AnimatedVisibility(
            visible = tray != null,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            tray?.let { request ->
                BackHandler { controller.dismiss() }
                // PorcelainBottomSheet registers its own BackHandler with the same
                // controller.dismiss, so a back press dismisses the tray through whichever of the
                // two handlers the dispatcher picks.
                PorcelainBottomSheet(onDismiss = controller::dismiss, content = trayBody(request, p, controller))
            }
        }
    }
}

/**
 * Bottom sheet with a grab handle above [content]; taps inside it are consumed. Some screens pass
 * the dismiss callback as [onDismissRequest].
 */
@Composable
fun PorcelainBottomSheet(
    onDismiss: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onDismissRequest: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = BelnenixTheme.p
    // onDismiss wins when both callbacks are given; with neither, dismiss is a no-op.
    val dismiss = onDismiss ?: onDismissRequest ?: {}
    val shape = RoundedCornerShape(topStart = BelnenixMetrics.sheetRadius, topEnd = BelnenixMetrics.sheetRadius)
    // BackHandler is enabled by default, so the sheet consumes back presses even when dismiss is
    // the no-op lambda.
    BackHandler(onBack = dismiss)
    // shadow comes before clip so the shadow is not clipped away; clickable comes before the
    // insets and padding so the whole sheet area consumes taps; and navigationBarsPadding and
    // imePadding sit inside the background so the sheet colour extends under the navigation bar
    // and keyboard while the content stays above them.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation = 20.dp, shape = shape, spotColor = Color.Black.copy(alpha = 0.22f))
            .clip(shape)
            .background(p.sheet, shape)
            .border(BelnenixMetrics.hairline, p.floatEdge, shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {}
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        // The 36 by 4 dp pill is drawn only; the sheet has no drag handling, and it is dismissed
        // only through the dismiss callback.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            Box(
                Modifier
                    .width(36.dp)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(p.lineStrong)
            )
        }
        Spacer(Modifier.height(14.dp))
        content()
    }
}

/** The tray card's body: title, optional subtitle and one row per action. */
internal fun trayBody(
    request: OverlayController.TraySpec,
    p: BelnenixPalette,
    controller: OverlayController,
): @Composable ColumnScope.() -> Unit = {
    BasicText(request.title, style = BelnenixTheme.t.headline.copy(color = p.text))
    if (!request.subtitle.isNullOrBlank()) {
        // isNullOrBlank's contract smart-casts subtitle to String here, and a blank subtitle is
        // skipped exactly like a null one.
        BasicText(request.subtitle, style = BelnenixTheme.t.caption.copy(color = p.secondary))
    }
    Spacer(Modifier.height(12.dp))
    Column(Modifier.fillMaxWidth().belnenixSurface(BelnenixMetrics.surfaceRadius)) {
        // The rows sit on a rounded belnenixSurface card of their own, separate from the sheet
        // background.
        ActionRows(request.actions, p, controller)
    }
    Spacer(Modifier.height(8.dp))
}

/** The rows of the top menu and the tray: one per action, hairlines between them. */
@Composable
private fun ActionRows(actions: List<TrayAction>, p: BelnenixPalette, controller: OverlayController) {
    // An empty actions list draws no rows, so the top menu shows only its 6 dp vertical padding.
    actions.forEachIndexed { index, action ->
        // Divider between rows, indented past the glyph when the row has one.
        if (index > 0) {
            // The indent depends only on the glyph of the row below the hairline: 42 dp when that
            // row has a glyph, otherwise 14 dp, matching the row's horizontal padding.
            RowHairline(if (action.glyph != null) 42.dp else 14.dp)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // As with the confirm button, the controller is dismissed before onSelect, so
                    // the selection callback runs after the menu or tray has been asked to close.
                    controller.dismiss()
                    action.onSelect()
                }
                .padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // destructive tints the glyph and the label with redText, while any subtitle keeps the
            // secondary colour.
            val tint = if (action.destructive) p.redText else p.text
            if (action.glyph != null) {
                BelnenixIcon(action.glyph, tint, size = 16.dp)
            }
            Column(Modifier.weight(1f)) {
                BasicText(action.label, style = BelnenixTheme.t.body.copy(color = tint))
                if (!action.subtitle.isNullOrBlank()) {
                    BasicText(
                        action.subtitle,
                        style = BelnenixTheme.t.caption.copy(color = p.secondary),
                    )
                }
            }
        }
    }
}
