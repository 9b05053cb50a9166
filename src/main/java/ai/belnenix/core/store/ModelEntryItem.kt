/*
 * Serializable model entry; id, name and short are required, while params and variants may be
 * omitted.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

@Serializable
data class ModelEntryItem(
  val id: String,
  val name: String,
  val short: String,
  val params: List<ModelParamDef> = emptyList(),
  // 可选的 variant 列表；未提供时为 null。
  val variants: List<ModelVariantInfo>? = null,
)
