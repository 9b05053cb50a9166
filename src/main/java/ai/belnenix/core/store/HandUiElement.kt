package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * One on-screen element of a [HandUiSnapshot] as the Hand companion reports it. Nothing reads
 * inside an element yet, so it declares no fields; unknown keys are skipped when decoding.
 */
@Serializable
class HandUiElement
