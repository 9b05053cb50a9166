/*
 * Serializable catalog snapshot: vendor, health and apply strings with defaults, plus a list of
 * model entries.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class ModelCatalogState(
  val vendor: String = "",
  // 拉闸状态，默认 `ok`。
  val health: String = "ok",
  // 模型切换生效时机，默认 `next_turn`。
  val apply: String = "next_turn",
  val models: List<ModelEntryItem> = emptyList(),
)
