/*
 * Groups the effective model, the requested model and the catalog state into one serializable
 * view, with each part null when absent.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class ModelStateView(
    val effective: EffectiveModelView? = null,
    val requested: RequestedModelView? = null,
    val catalog: ModelCatalogState? = null,
)
