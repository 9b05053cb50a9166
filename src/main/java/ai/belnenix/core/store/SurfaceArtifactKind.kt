package ai.belnenix.core.store

/** Values of [MatterDeliverable.kind] that the matter views treat specially. */
object SurfaceArtifactKind {
    /** Scratch text that always previews from the deliverable itself. */
    const val ROVIO_SCRATCH_TEXT = "rovio_scratch_text"
}
