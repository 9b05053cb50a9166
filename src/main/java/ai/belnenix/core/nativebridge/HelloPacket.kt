package ai.belnenix.core.nativebridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Outer JSON hello packet: the wire JSON plus an optional client nonce.
 */
@Serializable
data class HelloPacket(
  @SerialName("wire_json") val wireJson: String,
  @SerialName("client_nonce") val clientNonce: String? = null,
)
