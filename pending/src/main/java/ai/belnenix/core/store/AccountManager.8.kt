package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText
import kotlinx.serialization.Serializable

class AccountManager {
    @Serializable
    data class AccountSnapshot(
        val email: String? = null,
        val displayName: String = "",
        val avatarUrl: String? = null,
        val userId: String = "",
        val plan: String = "",
        val planName: String = "",
        val quota: Long = 0,
        val mediaQuota: Long = 0,
        val aiCreditsUsed: Int = 0,
        val aiCreditsLimit: Int = 0,
        val aiUsedPct: Int = 0,
        val aiResetAt: Long? = null,
        val exp: Long? = null,
        val lifetime: Boolean = false,
        val boundHomeIds: List<String> = emptyList(),
        val authProviders: List<String> = emptyList(),
    ) {
        // Prefers a display name that differs from the e-mail, then the e-mail's local part,
        // then the display name itself or a generic label.
        val primaryTitle: String
            get() {
                val name = displayName.trim()
                val mail = email?.trim().orEmpty()
                if (name.isNotEmpty() && !name.equals(mail, ignoreCase = true)) {
                    return name
                }
                if (mail.contains("@")) {
                    // An address starting with "@" has an empty local part and falls through.
                    mail.substringBefore("@").takeIf { it.isNotEmpty() }?.let { return it }
                }
                // A non-empty name reaches here only when it equals an e-mail without "@".
                return name.ifEmpty { localizedText("Belnenix account", "Belnenix 账号") }
            }
    }
}
