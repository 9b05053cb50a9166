/*
 * Gates the "honor_push" provider first on OemOrganAdapter.detectProfile() reporting HONOR, and
 * only then on a package-manager lookup.
 */
package ai.belnenix.core.pushcapsule

import ai.belnenix.core.nativebridge.localizedText

import android.content.Context

/**
 * HONOR 推送零明文通道，仅在荣耀设备上可用。
 */
object HonorMagicPushSpiProvider : OemPushProvider {
    override val id: String = "honor_push"
    override val displayName: String = localizedText("HONOR Push", "荣耀推送零明文通道")

    override fun isAvailable(context: Context): Boolean {
        val vendor = OemOrganAdapter.detectProfile().vendor
        // Any other vendor returns false before the package manager is queried.
        if (vendor != OemVendor.HONOR) return false
        // 检查荣耀推送服务是否安装；查询失败时视为可用
        return runCatching {
            // The || short-circuits, so once com.hihonor.push resolves, com.hihonor.mcs is not
            // queried.
            context.packageManager.getPackageInfo("com.hihonor.push", 0) != null ||
                context.packageManager.getPackageInfo("com.hihonor.mcs", 0) != null
        }.getOrDefault(true)
    }

    override fun registerEndpoint(context: Context, onEndpointReady: (String, String) -> Unit) {
        // 当前不做任何操作，不会调用 onEndpointReady
    }
}
