package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only vendor is required when decoding; any other absent key falls back to its default, so it
 * reads as false, empty or null.
 */
@Serializable
data class VendorStatus(
    val vendor: String,
    val attached: Boolean = false,
    @SerialName("can_press") val canPress: Boolean = false,
    val notes: List<String> = emptyList(),
    val launch: String = "",
    val attach: String? = null,
    val state: String = "",
    val detach: String? = null,
    val name: String? = null,
    val mark: String? = null,
    val launchable: Boolean? = null,
    val managed: Boolean = false,
    // Power mode of this vendor; null when unset.
    @SerialName("power_mode") val powerMode: String? = null,
    // Vendor quota snapshot; null when none is known.
    val quota: VendorQuotaInfo? = null,
)
