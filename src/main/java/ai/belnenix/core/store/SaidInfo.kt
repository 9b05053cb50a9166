package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * What a session last said: the `text` and, when known, the `at` timestamp string it was said at.
 */
@Serializable
data class SaidInfo(val text: String = "", val at: String? = null)
