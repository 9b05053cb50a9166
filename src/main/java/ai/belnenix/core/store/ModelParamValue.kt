package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/** One selectable value of a [ModelParamDef]. */
@Serializable
data class ModelParamValue(
    val value: String,
    val label: String,
)
