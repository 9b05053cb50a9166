package ai.belnenix.app.ui

import ai.belnenix.core.design.GlassCircleButton
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixKeycapButton
import ai.belnenix.core.design.BelnenixPrimaryButton
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.design.belnenixCodePaper
import ai.belnenix.core.nativebridge.localizedText
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Full-screen pointer pad for the named machine. The back button and the primary button both call
 * onClose.
 */
@Composable
fun DeskTakeoverScreen(
    machineName: String,
    onClose: () -> Unit
) {
    val p = BelnenixTheme.p
    // Cursor coordinates are fractions of the pad size, starting at the center. They are held in
    // remember only, so they reset if the screen leaves composition.
    var cursorX by remember { mutableFloatStateOf(0.5f) }
    var cursorY by remember { mutableFloatStateOf(0.5f) }
    // Quick-action buttons overwrite this status line, so it shows only the latest action.
    var hint by remember { mutableStateOf(localizedText("Drag with one finger to move the pointer", "单指滑动精准移动远程指针")) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(p.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                GlassCircleButton(icon = BelnenixGlyph.CHEVRON_LEFT, action = onClose)
                Column {
                    BasicText(
                        text = localizedText("$machineName · Remote desktop", "$machineName · 远程桌面"),
                        style = BelnenixTheme.t.bodyStrong.copy(color = p.text)
                    )
                    BasicText(
                        text = hint,
                        style = BelnenixTheme.t.caption.copy(color = p.secondary)
                    )
                }
            }
            BelnenixPrimaryButton(
                title = localizedText("Return control to the agent", "交还给助手"),
                action = onClose
            )
        }

        // Cursor pad
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .belnenixCodePaper()
                .pointerInput(Unit) {
                    // The pointerInput key is Unit, so this handler is never restarted. It reads
                    // and writes the cursor state directly, so it always sees the latest values.
                    detectDragGestures { change, drag ->
                        change.consume()
                        // Cursor position is a fraction of the pad, so a drag moves it by pixels
                        // over pad size: a 50 px drag on a 1000 px wide pad adds 0.05.
                        // coerceAtLeast(1) avoids dividing by zero before the pad has been
                        // measured. The clamp keeps the cursor off the outer 4% of each edge.
                        cursorX = (cursorX + drag.x / size.width.coerceAtLeast(1)).coerceIn(0.04f, 0.96f)
                        cursorY = (cursorY + drag.y / size.height.coerceAtLeast(1)).coerceIn(0.04f, 0.96f)
                    }
                }
        ) {
            Canvas(Modifier.fillMaxSize()) {
                // Grid lines
                val step = 48.dp.toPx()
                // The first grid line sits one step in, and the loop stops before size.width, so
                // no line is drawn on the pad's edges.
                var x = step
                while (x < size.width) {
                    drawLine(
                        color = p.line,
                        start = Offset(x, 0f),
                        end = Offset(x, size.height),
                        strokeWidth = 1f
                    )
                    x += step
                }
                var y = step
                while (y < size.height) {
                    drawLine(
                        color = p.line,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1f
                    )
                    y += step
                }
                // Cursor
                val cx = size.width * cursorX
                val cy = size.height * cursorY
                // The outlined ring and the filled dot share one center, which draws a
                // crosshair-like pointer at the clamped fraction.
                drawCircle(
                    color = p.violet,
                    radius = 14.dp.toPx(),
                    center = Offset(cx, cy),
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.dp.toPx())
                )
                drawCircle(
                    color = p.violet,
                    radius = 3.dp.toPx(),
                    center = Offset(cx, cy)
                )
            }
        }

        // Quick actions
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Percentages are truncated, not rounded, so 0.506 shows as 50%.
            BelnenixKeycapButton(
                title = localizedText("Left-click", "单击左键"),
                action = {
                    val xPct = (cursorX * 100).toInt()
                    val yPct = (cursorY * 100).toInt()
                    hint = localizedText("Click sent at ($xPct%, $yPct%)", "已发送左键点击 ($xPct%, $yPct%)")
                },
                modifier = Modifier.weight(1f)
            )
            BelnenixKeycapButton(
                title = localizedText("Right-click", "右键菜单"),
                action = { hint = localizedText("Right-click sent", "已发送右键点击") },
                modifier = Modifier.weight(1f)
            )
            BelnenixKeycapButton(
                title = localizedText("Press Return", "回车确认"),
                action = { hint = localizedText("Return sent", "已发送 Return 按键") },
                modifier = Modifier.weight(1f)
            )
        }
    }
}
