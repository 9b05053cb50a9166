/*
 * Serializable batch of envelopes plus a nextSeq value stored under the key next_seq.
 */
package ai.belnenix.core.nativebridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SealedEnvelopeBatch(val envelopes: List<WireEnvelope>, @SerialName("next_seq") val nextSeq: Long)
