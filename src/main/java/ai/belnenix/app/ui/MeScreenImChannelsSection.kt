/*
 * Draws the Me screen's messaging-channel card from the imList snapshot given to the constructor:
 * one status row per bot, then a connect-channel row. Each bot's state string is mapped to a dot
 * colour and a label. The channel rows do nothing when tapped. The connect row only shows an
 * information dialog, and its confirm action is empty.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.ImBotInfo
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * imList is fixed when the section is built, so the card shows whatever list the caller passed in
 * at that point.
 */
class MeScreenImChannelsSection(
    private val imList: List<ImBotInfo>,
    private val overlay: OverlayController,
    private val palette: BelnenixPalette,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .belnenixSurface(radius = 18.dp),
        ) {
            imList.forEachIndexed { index, im ->
                if (index > 0) RowHairline(52.dp)
                // Matching is on exact strings. For example, "retrying" gives amber and
                // Reconnecting, while any state not listed (including a misspelled one) falls to
                // muted and Connecting.
                val (dotColor, label) = when (im.state) {
                    "online" -> palette.green to localizedText("Online", "在线")
                    "needs_login" -> palette.amber to localizedText("Needs Login", "需重连")
                    "retrying" -> palette.amber to localizedText("Reconnecting", "重连中")
                    else -> palette.muted to localizedText("Connecting", "连接中")
                }
                MeLineRow(
                    glyph = BelnenixGlyph.CHAT_BUBBLE,
                    name = im.name ?: im.platform,
                    iconColor = dotColor,
                    rightText = label,
                    onClick = {},
                )
            }
            // This divider is drawn without a check, so it still appears above the connect row
            // when imList is empty.
            RowHairline(52.dp)
            // The dialog only tells the user to run the CLI on the computer; nothing here changes
            // state.
            MeLineRow(
                glyph = BelnenixGlyph.PLUS,
                name = localizedText("Connect Channel", "连接渠道"),
                onClick = {
                    overlay.showConfirm(
                        title = localizedText("Connect a messaging app", "连接 IM 渠道"),
                        body = localizedText(
                            "Run belnenix im in the terminal on your connected computer to set up Feishu or Telegram.",
                            "在已连接电脑终端运行 belnenix im 即可绑定飞书或 Telegram 机器人。",
                        ),
                        confirmLabel = localizedText("OK", "知道了"),
                        onConfirm = {},
                    )
                },
            )
        }
    }
}
