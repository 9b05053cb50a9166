/*
 * Always reports itself available, so activeChannelSummary includes its display name for as long
 * as it stays registered under this id.
 */
package ai.belnenix.core.pushcapsule

import ai.belnenix.core.nativebridge.localizedText

import android.content.Context

object UnifiedPushZeroPlaintextProvider : OemPushProvider {
    override val id: String = "unifiedpush"
    override val displayName: String = localizedText("Self-hosted UnifiedPush", "UnifiedPush 自托管通道")

    override fun isAvailable(context: Context): Boolean = true

    override fun registerEndpoint(context: Context, onEndpointReady: (String, String) -> Unit) {
        // 不注册端点，也不回调
    }
}
