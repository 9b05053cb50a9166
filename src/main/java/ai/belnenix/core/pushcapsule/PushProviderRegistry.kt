/*
 * Holds push providers in a copy-on-write list seeded with four built-in ones. Callers may add
 * providers or replace them by id and can ask for a label naming the providers that are currently
 * available.
 */
package ai.belnenix.core.pushcapsule

import ai.belnenix.core.nativebridge.localizedText

import android.content.Context

import java.util.concurrent.CopyOnWriteArrayList

object PushProviderRegistry {
    private val providers = CopyOnWriteArrayList<OemPushProvider>(
        listOf(
            FcmZeroPlaintextProvider,
            UnifiedPushZeroPlaintextProvider,
            HonorMagicPushSpiProvider,
            HuaweiPushSpiProvider,
        ),
    )

    fun register(provider: OemPushProvider) {
        // Entries with the same id are removed first, so ids stay unique; a replacement moves to
        // the end, which changes its place in the summary.
        providers.removeAll { it.id == provider.id }
        providers.add(provider)
    }

    fun allProviders(): List<OemPushProvider> = providers.toList()

    fun activeChannelSummary(context: Context): String {
        val active = providers.filter { it.isAvailable(context) }
        return if (active.isEmpty()) {
            localizedText("UnifiedPush / WebSocket", "UnifiedPush / WebSocket 零明文直连")
        } else {
            active.joinToString(" + ") { it.displayName }
        }
    }
}
