/*
 * Gates the "huawei_push" provider the same way as the HONOR one but on a single package: the
 * vendor check comes first, then the HMS package lookup.
 */
package ai.belnenix.core.pushcapsule

import ai.belnenix.core.nativebridge.localizedText

import android.content.Context

/**
 * HUAWEI Push 零明文通道，仅在华为设备上可用。
 */
object HuaweiPushSpiProvider : OemPushProvider {
    override val id: String = "huawei_push"
    override val displayName: String = localizedText("HUAWEI Push", "华为 HMS 零明文通道")

    override fun isAvailable(context: Context): Boolean {
        val vendor = OemOrganAdapter.detectProfile().vendor
        // Non-HUAWEI vendors return false here, so the package lookup and its true default apply
        // only on devices profiled as HUAWEI.
        if (vendor != OemVendor.HUAWEI) return false
        // 检查 HMS Core 是否安装；查询失败时视为可用
        return runCatching {
            context.packageManager.getPackageInfo("com.huawei.hwid", 0) != null
        }.getOrDefault(true)
    }

    override fun registerEndpoint(context: Context, onEndpointReady: (String, String) -> Unit) {
        // 当前不做任何操作，不会调用 onEndpointReady
    }
}
