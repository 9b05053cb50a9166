package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * Shared contract for the bootstrap exchange between the phone and the watch.
 */
object WearCompanionProtocol {
    /** DNS-SD service type the phone advertises. */
    const val SERVICE_TYPE: String = "_belnenix-wear._tcp."

    /** Service-name prefix of the phone's advertised service. */
    const val SERVICE_PREFIX: String = "belnenix-phone-"

    /**
     * Identifies the watch by watchDeviceId. Both public keys travel as hex strings, so the
     * request is plain text.
     */
    @Serializable
    data class BootstrapRequest(
        val op: String = "bootstrap",
        val watchDeviceId: String,
        /** Ed25519 public key, hex-encoded. */
        val watchEdPubHex: String,
        /** X25519 public key, hex-encoded. */
        val watchXPubHex: String,
        val watchName: String,
        /** Optional PIN; omitted from the encoded form when null. */
        val pin: String? = null
    )

    /**
     * The optional fields default to null, so a failure reply only needs ok and error; peerState
     * and headline can be left unset.
     */
    @Serializable
    data class BootstrapResponse(
        val ok: Boolean,
        val error: String? = null,
        val peerState: HomeStore.PersistedPeerState? = null,
        val headline: String? = null
    )
}
