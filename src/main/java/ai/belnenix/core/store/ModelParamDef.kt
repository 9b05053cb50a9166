package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * A configurable model parameter with its selectable [values] and optional [default].
 */
@Serializable
data class ModelParamDef(
    val id: String,
    val label: String,
    val role: String = "effort",
    val default: String? = null,
    val values: List<ModelParamValue> = emptyList(),
)
