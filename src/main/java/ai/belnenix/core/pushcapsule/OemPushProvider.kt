/*
 * Defines what each push channel supplies: an id, a display name, an availability check and an
 * endpoint registration that reports its token and platform through a callback.
 */
package ai.belnenix.core.pushcapsule

import android.content.Context

interface OemPushProvider {
    val id: String
    val displayName: String

    fun isAvailable(context: Context): Boolean

    /** 注册推送端点；就绪时回调 [token] 与 [platform]。 */
    fun registerEndpoint(context: Context, onEndpointReady: (token: String, platform: String) -> Unit)
}
