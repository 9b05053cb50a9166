package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * A streamed image ref: a store key plus optional image metadata.
 *
 * `v`: when a positive version is set, the cache key becomes `ref#v`
 * instead of the bare ref.
 */
@Serializable
data class StreamImageRef(
    val ref: String = "",
    val mime: String? = null,
    val w: Int? = null,
    val h: Int? = null,
    val name: String? = null,
    val src: String? = null,
    val gone: Boolean = false,
    val v: Long? = null,
) {
    /**
     * Null, zero or negative v all yield the bare ref; e.g. ref "img" with v = 3 gives "img#3".
     */
    val cacheKey: String get() = if (v != null && v > 0) "$ref#$v" else ref
}
