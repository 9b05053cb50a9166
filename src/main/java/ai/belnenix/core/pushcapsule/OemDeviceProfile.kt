package ai.belnenix.core.pushcapsule

/**
 * 当前设备的 OEM 画像。
 */
data class OemDeviceProfile(
    val vendor: OemVendor,
    val manufacturer: String,
    val brand: String,
    val romVersion: String?,
) {
    /** 适合在 UI 中展示的一行摘要 */
    val summaryLabel: String
        get() = if (!romVersion.isNullOrBlank()) {
            "${vendor.romFamily} $romVersion · ${vendor.capsuleProductName}"
        } else {
            "${vendor.romFamily} · ${vendor.capsuleProductName}"
        }
}
