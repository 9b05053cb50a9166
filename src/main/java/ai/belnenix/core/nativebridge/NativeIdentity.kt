/*
 * Holds one device identity as strings: a device id, seeds and public keys in Base64 and hex, and
 * a fingerprint.
 */
package ai.belnenix.core.nativebridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each key is mapped to its snake_case JSON name.
 */
@Serializable
data class NativeIdentity(
    @SerialName("device_id") val deviceId: String,
    @SerialName("ed_seed_b64") val edSeedB64: String,
    @SerialName("x_seed_b64") val xSeedB64: String,
    @SerialName("ed_pub_b64") val edPubB64: String,
    @SerialName("x_pub_b64") val xPubB64: String,
    @SerialName("ed_pub_hex") val edPubHex: String,
    @SerialName("x_pub_hex") val xPubHex: String,
    val fingerprint: String,
)
