/*
 * Maps the device's manufacturer and brand strings to an OemVendor and reads a vendor-specific ROM
 * version from system properties. It also writes capsule state into notification extras under the
 * keys each ROM reads, and opens the most specific background-settings screen that launches.
 * detectProfile combines classifyVendor and readSystemProperty, and openOemBackgroundSettings uses
 * detectProfile to decide which vendor screens to try first. The object holds no state, so calls
 * can come in any order.
 */
package ai.belnenix.core.pushcapsule

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

/** 国内 ROM 扩展器官：识别厂商、写入通知胶囊 extras 与后台设置深链。 */
object OemOrganAdapter {
    fun classifyVendor(manufacturer: String?, brand: String?): OemVendor {
        // Both parts are joined with a space, trimmed and lowercased, so matching ignores case and
        // a null part adds nothing; e.g. (null, "Redmi") gives "redmi".
        val raw = "${manufacturer.orEmpty()} ${brand.orEmpty()}".trim().lowercase()
        // Branches are checked top to bottom and the first substring hit wins, so a string that
        // contains keys for two vendors gets the earlier one; anything unmatched falls back to
        // AOSP.
        return when {
            // 荣耀
            raw.contains("honor") || raw.contains("hihonor") -> OemVendor.HONOR
            // 小米
            raw.contains("xiaomi") || raw.contains("redmi") || raw.contains("poco") -> OemVendor.XIAOMI
            // OPPO
            raw.contains("oppo") || raw.contains("oneplus") || raw.contains("realme") -> OemVendor.OPPO
            // vivo
            raw.contains("vivo") || raw.contains("iqoo") -> OemVendor.VIVO
            // 华为
            raw.contains("huawei") -> OemVendor.HUAWEI
            // 三星
            raw.contains("samsung") -> OemVendor.SAMSUNG
            else -> OemVendor.AOSP
        }
    }

    fun detectProfile(): OemDeviceProfile {
        // A failed read of a Build field becomes an empty string instead of an exception.
        val manufacturer = runCatching { Build.MANUFACTURER }.getOrNull().orEmpty()
        val brand = runCatching { Build.BRAND }.getOrNull().orEmpty()
        val vendor = classifyVendor(manufacturer, brand)
        // Each recognized vendor reads its own property key, and HONOR falls back to a second key
        // when the first gives null. Other vendors get no version, and a blank result becomes
        // null.
        val version =
            when (vendor) {
                OemVendor.HONOR ->
                    readSystemProperty("msc.config.magic.version")
                        ?: readSystemProperty("ro.build.version.magic")
                OemVendor.XIAOMI -> readSystemProperty("ro.mi.os.version.name")
                OemVendor.OPPO -> readSystemProperty("ro.build.version.oplusrom")
                OemVendor.VIVO -> readSystemProperty("ro.vivo.os.build.display.id")
                else -> null
            }?.takeIf { it.isNotBlank() }
        return OemDeviceProfile(
            vendor,
            manufacturer,
            brand,
            version,
        )
    }

    /** 将胶囊状态写入系统与各 ROM 识别的通知 extras。 */
    fun populateCapsuleExtras(extras: Bundle, state: LiveCapsuleManager.CapsuleState) {
        // Any mode other than "completed" counts as ongoing, so an unrecognized mode still marks
        // the capsule as live.
        val ongoing = state.mode != "completed"
        // Every vendor's key set is written whatever the detected vendor is; shortChip fills the
        // short texts and title fills the longer content fields.
        extras.putBoolean("android.app.extra.REQUEST_PROMOTED_ONGOING", ongoing)
        extras.putString("android.shortCriticalText", state.shortChip)
        // 荣耀灵动胶囊
        extras.putBoolean("com.hihonor.android.notification.extra.IS_LIVE_CAPSULE", ongoing)
        // Status ints mirror the boolean: 1 while ongoing, 0 once completed.
        extras.putInt("com.hihonor.android.notification.extra.CAPSULE_STATUS", if (ongoing) 1 else 0)
        extras.putString("com.hihonor.android.notification.extra.CAPSULE_TITLE", state.shortChip)
        extras.putString("com.hihonor.android.notification.extra.CAPSULE_CONTENT", state.title)
        // 荣耀魔法胶囊 / 小米焦点
        extras.putString("magic_capsule_text", state.shortChip)
        extras.putString("miui.focus.ticker", state.shortChip)
        extras.putBoolean("miui.focus.rv_enable", ongoing)
        // OPPO 流体云
        extras.putString("oplus.ongoing.capsule_text", state.shortChip)
        extras.putInt("oplus.ongoing.capsule_state", if (ongoing) 1 else 0)
        // vivo 原子岛
        extras.putString("vivo.atomic.island_summary", state.shortChip)
        extras.putBoolean("vivo.atomic.island_ongoing", ongoing)
        // 华为实况窗口
        extras.putBoolean("com.huawei.android.notification.extra.IS_LIVE_VIEW", ongoing)
        extras.putInt("hw_capsule_status", if (ongoing) 1 else 0)
        extras.putString("hw_capsule_title", state.shortChip)
        extras.putString("hw_capsule_content", state.title)
    }

    fun openOemBackgroundSettings(context: Context): Boolean {
        val pkg = context.packageName
        val vendor = detectProfile().vendor
        // Candidates run from most specific to least: the vendor screens, then the platform
        // battery-optimization list, then this app's details page, which every vendor gets last.
        val candidates = buildList {
            when (vendor) {
                OemVendor.HONOR -> {
                    add(
                        Intent().setComponent(
                            ComponentName(
                                "com.hihonor.systemmanager",
                                "com.hihonor.systemmanager.optimize.process.ProtectActivity",
                            ),
                        ),
                    )
                    add(
                        Intent().setComponent(
                            ComponentName(
                                "com.hihonor.systemmanager",
                                "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                            ),
                        ),
                    )
                }
                OemVendor.XIAOMI -> {
                    add(
                        Intent("miui.intent.action.OP_AUTO_START").apply {
                            addCategory(Intent.CATEGORY_DEFAULT)
                        },
                    )
                }
                OemVendor.OPPO -> {
                    add(
                        Intent().setComponent(
                            ComponentName(
                                "com.coloros.safecenter",
                                "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                            ),
                        ),
                    )
                }
                OemVendor.VIVO -> {
                    add(
                        Intent().setComponent(
                            ComponentName(
                                "com.iqoo.secure",
                                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
                            ),
                        ),
                    )
                }
                OemVendor.HUAWEI -> {
                    add(
                        Intent().setComponent(
                            ComponentName(
                                "com.huawei.systemmanager",
                                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                            ),
                        ),
                    )
                }
                else -> Unit
            }
            add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            add(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // A package-scheme Uri built from this app's package name opens this app's own
                    // details page.
                    data = Uri.fromParts("package", pkg, null)
                },
            )
        }
        for (intent in candidates) {
            // The context may not be an Activity, and starting an activity from a non-activity
            // context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A missing or refused activity throws; runCatching turns that into false so the loop
            // tries the next candidate, and it returns true on the first launch that does not
            // throw.
            val ok = runCatching {
                context.startActivity(intent)
                true
            }.getOrDefault(false)
            if (ok) return true
        }
        return false
    }

    /**
     * Reads a platform property through reflection. Any failure, such as the class or method not
     * being found, yields null. An empty default is passed and the result is trimmed, so an unset
     * or whitespace-only property also yields null.
     */
    private fun readSystemProperty(key: String): String? =
        runCatching {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java, String::class.java)
            (method.invoke(null, key, "") as? String)?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
}
