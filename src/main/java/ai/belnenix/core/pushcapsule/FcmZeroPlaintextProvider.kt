/*
 * Reports the "fcm" provider as available only when the Google Play services package resolves
 * through the package manager.
 */
package ai.belnenix.core.pushcapsule

import ai.belnenix.core.nativebridge.localizedText

import android.content.Context

/**
 * FCM 零明文数据帧通道。
 */
object FcmZeroPlaintextProvider : OemPushProvider {
    override val id: String = "fcm"
    override val displayName: String = localizedText("FCM encrypted push", "FCM 零明文数据帧")

    override fun isAvailable(context: Context): Boolean {
        // 检查 Google Play 服务（com.google.android.gms）是否已安装
        return runCatching {
            // getPackageInfo throws NameNotFoundException for an absent package, and runCatching
            // turns that into false, so a missing package reports unavailable.
            context.packageManager.getPackageInfo("com.google.android.gms", 0) != null
        }.getOrDefault(false)
    }

    override fun registerEndpoint(context: Context, onEndpointReady: (String, String) -> Unit) {
        // 当前不做任何操作，不会调用 onEndpointReady
    }
}
