package ai.belnenix.core.nativebridge

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

// The relay's wire envelope:
// { "t":"frame", "to":<recipient peer id>, "from":<sender>, "seq":N,
//   "nonce":..., "ct":..., "pk":... }.
//
// Field names are wire facts, not free to rename. "t" is always written, even
// when it holds its default. The nullable fields are omitted entirely when
// null, never sent as JSON null.
@Serializable
data class WireEnvelope(
    @EncodeDefault
    val t: String = "frame",
    val to: String = "",
    val from: String? = null,
    val seq: Long,
    val nonce: String,
    val ct: String,
    val pk: String? = null,
    val exp: Long? = null,
    val slot: String? = null,
    val pri: Int? = null,
)
