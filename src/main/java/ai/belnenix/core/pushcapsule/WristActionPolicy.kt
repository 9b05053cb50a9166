package ai.belnenix.core.pushcapsule

import ai.belnenix.core.nativebridge.localizedText

/**
 * Pure decision layer for wrist actions on the capsule notification; no Android deps.
 */
object WristActionPolicy {
    sealed interface Decision {
        /** ALLOW on a low-risk card. */
        data object AllowNormal : Decision
        /** DENY the card. */
        data object DenyCard : Decision
        /** Voice reply with non-empty text. */
        data class VoiceReply(val text: String) : Decision
        /** Policy rejected the action; [reason] explains why. */
        data class Blocked(val reason: String) : Decision
    }

    /**
     * @param action the `ai.belnenix.capsule.*` intent action.
     * @param cardHighRisk true when the card is high-risk — ALLOW is blocked.
     * @param cardAsk the card's `ask` field; "admit" also blocks ALLOW.
     * @param voiceText raw reply text — only non-blank text is allowed.
     */
    fun evaluate(
        action: String,
        cardHighRisk: Boolean,
        cardAsk: String? = null,
        voiceText: String? = null,
    ): Decision {
        // Only ALLOW is gated by risk. DENY always passes, and any unrecognized action becomes
        // Blocked rather than throwing.
        return when (action) {
            LiveCapsuleManager.ACTION_WRIST_ALLOW_NORMAL -> {
                // The ask check applies on its own, so an "admit" card is blocked even when
                // cardHighRisk is false.
                if (cardHighRisk || cardAsk == "admit") {
                    Decision.Blocked(
                        localizedText(
                            "Unlock your phone to confirm this high-risk action.",
                            "高风险操作不可在通知栏免验证放行，请解锁手机确认",
                        ),
                    )
                } else {
                    Decision.AllowNormal
                }
            }
            LiveCapsuleManager.ACTION_WRIST_DENY -> Decision.DenyCard
            LiveCapsuleManager.ACTION_WRIST_VOICE_REPLY -> {
                // Null and whitespace-only replies both trim to empty and are blocked. Accepted
                // text is passed on trimmed, so "  ok " yields VoiceReply("ok").
                val text = voiceText?.trim().orEmpty()
                if (text.isEmpty()) {
                    Decision.Blocked(
                        localizedText(
                            "Enter a reply.",
                            "回复内容为空",
                        ),
                    )
                } else {
                    Decision.VoiceReply(text)
                }
            }
            else -> Decision.Blocked(localizedText("Unknown action", "未知动作"))
        }
    }
}
