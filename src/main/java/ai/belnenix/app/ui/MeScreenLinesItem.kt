/*
 * Adds one lazy-list item holding a rounded settings card with three tappable rows: notification
 * status, appearance mode and app version. Each row only sets its own MutableState flag to true,
 * so the caller opens the matching sheet and later clears the flag. Notification status and
 * version come from the Context once per context through remember, while the appearance row reads
 * BelnenixAppearance.preference whenever the item composes.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixAppearance
import ai.belnenix.core.design.BelnenixAppearanceMode
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.design.RowHairline
import ai.belnenix.core.design.belnenixSurface
import ai.belnenix.core.nativebridge.localizedText

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import androidx.core.app.NotificationManagerCompat

internal fun LazyListScope.meScreenLinesItem(
    context: Context,
    palette: BelnenixPalette,
    showPermissionsSheet: MutableState<Boolean>,
    showAppearanceSheet: MutableState<Boolean>,
    showAboutSheet: MutableState<Boolean>,
) {

    // Settings lines: permissions, appearance, about
    item {
        // Cached per context, so a change to notification permission in system settings is not
        // picked up while this item stays composed with the same context.
        val notificationsGranted = remember(context) {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
        val appVersion = remember(context) {
            // runCatching absorbs the exception thrown when the package lookup fails. A null or
            // blank versionName also falls through takeIf to the fixed fallback literal.
            runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
                .getOrNull()?.takeIf { it.isNotBlank() } ?: "0.3.4"
        }
        Column(belnenixSurface(Modifier.fillMaxWidth(), 18.dp)) {
            // A disabled state is marked with the amber colour and the Off label. The enabled
            // state passes null for valueColor.
            MeLineRow(
                glyph = BelnenixGlyph.BELL,
                label = localizedText("Notifications & System Permissions", "通知与系统权限"),
                valueColor = if (notificationsGranted) null else palette.amber,
                value = if (notificationsGranted) localizedText("On", "已开启") else localizedText("Off", "未开启"),
                onClick = { showPermissionsSheet.value = true },
            )
            RowHairline(52.dp)
            // The when is an expression over the enum, so a new BelnenixAppearanceMode value will
            // not compile until it gets a label here.
            MeLineRow(
                glyph = BelnenixGlyph.APPEARANCE,
                label = localizedText("Appearance", "外观"),
                value = when (BelnenixAppearance.preference) {
                    BelnenixAppearanceMode.SYSTEM -> localizedText("System", "跟随系统")
                    BelnenixAppearanceMode.LIGHT -> localizedText("Light", "浅色")
                    BelnenixAppearanceMode.DARK -> localizedText("Dark", "深色")
                },
                onClick = { showAppearanceSheet.value = true },
            )
            RowHairline(52.dp)
            MeLineRow(
                glyph = BelnenixGlyph.INFO,
                label = localizedText("About Belnenix", "关于 Belnenix"),
                value = localizedText(
                    "$appVersion · Beta",
                    "$appVersion · 内测",
                ),
                onClick = { showAboutSheet.value = true },
            )
        }
    }

}
