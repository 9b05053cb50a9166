package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * A model selection.
 * `params` is keyed by param.id, value = param.values[].value.
 */
@Serializable
data class ModelSelection(
    val model: String? = null,
    val params: Map<String, String> = emptyMap(),
)
