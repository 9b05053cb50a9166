/*
 * Lists the supported ROM families, each with a stable id, a ROM family label and two localized
 * display names: one for its live-notification capsule and one for its cross-window sharing
 * feature. The names are kept as lambdas and resolved by the getters, so localizedText runs again
 * on every read rather than once when the enum is initialized.
 */
package ai.belnenix.core.pushcapsule

import ai.belnenix.core.nativebridge.localizedText

enum class OemVendor(
    val id: String,
    val romFamily: String,
    private val capsuleName: () -> String,
    private val portalName: () -> String,
) {
    HONOR(
        "honor",
        "MagicOS",
        { localizedText("HONOR Magic Capsule", "荣耀灵动胶囊") },
        { localizedText("HONOR Magic Portal & multi-window sharing", "荣耀任意门与智慧多窗直投") },
    ),
    XIAOMI(
        "xiaomi",
        "HyperOS",
        { localizedText("Xiaomi HyperOS Focus Notifications", "澎湃焦点通知") },
        { localizedText("Cross-window drag and drop", "自由窗口跨应用拖入") },
    ),
    OPPO(
        "oppo",
        "ColorOS",
        { localizedText("OPPO Fluid Cloud", "流体云实况胶囊") },
        { localizedText("File Dock & floating-window sharing", "中转站与浮窗拖入") },
    ),
    VIVO(
        "vivo",
        "OriginOS",
        { localizedText("vivo OriginOS Atomic Island", "原子岛实况通知") },
        { localizedText("Cross-app drag and drop", "超级拖放直投") },
    ),
    HUAWEI(
        "huawei",
        "HarmonyOS",
        { localizedText("HUAWEI Live Window", "实况窗胶囊") },
        { localizedText("Cross-window sharing", "中转站跨窗拖入") },
    ),
    SAMSUNG(
        "samsung",
        "One UI",
        { localizedText("Live progress", "实时状态胶囊") },
        { localizedText("Split-screen drag and drop", "分屏跨窗拖入") },
    ),
    /**
     * The fallback for any device that OemOrganAdapter.classifyVendor does not recognize.
     */
    AOSP(
        "aosp",
        "Android",
        { localizedText("Android Live Updates", "Android 实况胶囊") },
        { localizedText("Drag and drop & Android Sharesheet", "跨窗拖放与系统分享") },
    );

    /**
     * Computed on each access; the value is not cached.
     */
    val capsuleProductName: String
        get() = capsuleName()

    val portalProductName: String
        get() = portalName()
}
