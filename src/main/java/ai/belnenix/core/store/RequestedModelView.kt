package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * View of the requested model: the selection together with its state.
 */
@Serializable
data class RequestedModelView(
    val selection: ModelSelection = ModelSelection(),
    val state: String = "applied",
)
