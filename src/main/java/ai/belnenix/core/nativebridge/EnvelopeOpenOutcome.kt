package ai.belnenix.core.nativebridge

import kotlinx.serialization.json.JsonObject

/**
 * Result of opening one envelope; the sealed set lets a `when` over outcomes be exhaustive without
 * an else branch.
 */
sealed interface EnvelopeOpenOutcome {
  data object PartialSegment : EnvelopeOpenOutcome
  data class UpgradeAck(val ack: JsonObject) : EnvelopeOpenOutcome
  data class DecodedFrame(val frame: JsonObject) : EnvelopeOpenOutcome

  /** The envelope was not acted on; [reason] says why. */
  data class Ignored(val reason: String) : EnvelopeOpenOutcome

  /** The peer's wire version [theirs] (if known) did not match; [isVersionFrame] marks a version frame. */
  data class VersionMismatch(val theirs: Long?, val isVersionFrame: Boolean) : EnvelopeOpenOutcome
}
