package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/** What model is *actually* running, and where that knowledge came from. */
@Serializable
data class EffectiveModelView(
    val raw: String = "",
    val short: String? = null,
    /** Origin of the model information; defaults to "observed". */
    val source: String = "observed",
)
