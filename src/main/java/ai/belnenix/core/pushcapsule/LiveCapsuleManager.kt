/*
 * Builds and posts the app's notifications from a CapsuleState: a running capsule, decision cards,
 * completion or failure handbacks, and a short-lived receipt. postCapsule picks the channel,
 * priority, accent colour, lock-screen text and action buttons from the state's mode, cardKind and
 * highRisk, then posts under the id from notificationIdFor. Action buttons fire broadcasts scoped
 * to this package that carry the card id, session id and risk flag. Every post calls
 * ensureChannels first. dismissCardNotification must derive the same id that notificationIdFor
 * gives a card, or cards are left on screen.
 */
package ai.belnenix.core.pushcapsule

import ai.belnenix.app.R

import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.core.nativebridge.localizedText

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput

object LiveCapsuleManager {
    private const val NOTIFICATION_ID_CAPSULE = 7719
    /**
     * Evaluates to 7720. That is distinct from the capsule id and below the card base, so a
     * receipt never replaces a capsule or a card.
     */
    private const val NOTIFICATION_ID_RECEIPT = NOTIFICATION_ID_CAPSULE + 1
    /**
     * Card ids add the key hash masked to 13 bits, so they span 8000 to 16191.
     */
    private const val NOTIFICATION_ID_CARD_BASE = 8000
    /**
     * Right after the card range (8000 + 0..8191), so a card and a handback never share an id.
     */
    private const val NOTIFICATION_ID_HANDBACK_BASE = NOTIFICATION_ID_CARD_BASE + 0x2000
    /**
     * A getter builds a fresh array on every access, so the labels follow whatever localizedText
     * returns at that moment; they become the RemoteInput quick-reply choices.
     */
    val QUICK_REPLY_CHOICES: Array<String>
        get() = arrayOf(
            localizedText("Continue", "\u7ee7\u7eed"),
            localizedText("Run tests first", "\u5148\u8dd1\u6d4b\u8bd5"),
            localizedText("Stop for now", "\u505c\u4e00\u4e0b"),
        )

    /**
     * On Android O and later, channel ids are fixed keys: calling createNotificationChannel again
     * with the same id does not change an existing channel's importance.
     */
    const val CHANNEL_CAPSULE = "belnenix_live_capsule"

    const val CHANNEL_DECISION = "belnenix_decision_cards"
    const val CHANNEL_HANDBACK = "belnenix_handback_updates"
    /**
     * These ARGB literals exceed Int's range as Long values, so toInt() keeps the same bit pattern
     * as a negative Int.
     */
    private const val COLOR_LAPIS = 0xFF2563EB.toInt()
    private const val COLOR_AMBER = 0xFFD97706.toInt()
    private const val COLOR_EMERALD = 0xFF16A34A.toInt()
    private const val COLOR_RED = 0xFFE53935.toInt()
    /**
     * These action strings are the broadcast actions the reply and decision buttons fire; any
     * receiver must match them exactly.
     */
    const val ACTION_WRIST_ALLOW_NORMAL = "ai.belnenix.capsule.ACTION_WRIST_ALLOW_NORMAL"
    const val ACTION_WRIST_DENY = "ai.belnenix.capsule.ACTION_WRIST_DENY"
    const val ACTION_WRIST_VOICE_REPLY = "ai.belnenix.capsule.ACTION_WRIST_VOICE_REPLY"
    /**
     * The RemoteInput result key; a receiver reads the typed or spoken text back under this name.
     */
    const val KEY_REMOTE_VOICE_TEXT = "belnenix_wrist_voice_text"
    const val EXTRA_CARD_ID = "card_id"
    const val EXTRA_SESSION_ID = "session_id"
    const val EXTRA_HIGH_RISK = "high_risk"

    /**
     * mode drives almost every choice in postCapsule: "running", "card", "completed" and "failed"
     * are handled explicitly, and any other value falls through to running-style handling. bigText
     * defaults to subtitle.
     */
    data class CapsuleState(
        val mode: String,
        val title: String,
        val subtitle: String,
        val shortChip: String,
        val bigText: String = subtitle,
        val vendor: String = "belnenix",
        val botColor: String? = null,
        val cardKind: String = "permission",
        val cardAsk: String = "permission",
        val highRisk: Boolean = false,
        val sessionId: String? = null,
        val cardId: String? = null,
        val allowLabel: String = localizedText("Allow", "\u5141\u8bb8\u4e00\u6b21"),
        val denyLabel: String = localizedText("Deny", "\u62e6\u4e0b"),
        val replyLabel: String = localizedText("Reply", "\u8bf4\u4e00\u53e5"),
    )

    /**
     * Creates all three channels on every call and returns silently if the notification service is
     * unavailable. Creating a channel that already exists leaves its user-set importance alone.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_CAPSULE,
                context.getString(R.string.channel_running_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                // The running channel is low importance, badge-free, silent and without vibration,
                // because it is updated repeatedly while work progresses.
                description = context.getString(R.string.channel_running_description)
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_DECISION,
                context.getString(R.string.channel_approvals_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.channel_approvals_description)
                enableVibration(true)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_HANDBACK,
                context.getString(R.string.channel_updates_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.channel_updates_description)
            },
        )
    }

    /**
     * Cancels only the running capsule id; cards and handbacks keep their own ids and stay on
     * screen.
     */
    fun dismissCapsule(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        manager.cancel(NOTIFICATION_ID_CAPSULE)
    }

    /**
     * Masking with 0x1FFF keeps the low 13 bits, which gives 0 to 8191 even for a negative
     * hashCode. For example, a hash of -1 maps a card to 8000 + 8191 = 16191, and handback ids
     * span 16192 to 24383. Distinct keys that share their low 13 bits get the same id, so the
     * later post replaces the earlier one.
     */
    fun notificationIdFor(state: CapsuleState): Int = when (state.mode) {
        "running" -> NOTIFICATION_ID_CAPSULE
        "card" -> NOTIFICATION_ID_CARD_BASE + ((state.cardId ?: state.sessionId ?: "card").hashCode() and 0x1FFF)
        "completed", "failed" -> NOTIFICATION_ID_HANDBACK_BASE + ((state.sessionId ?: "done").hashCode() and 0x1FFF)
        else -> NOTIFICATION_ID_CAPSULE
    }

    fun postCapsule(context: Context, state: CapsuleState) {
        ensureChannels(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // The priority matters only below Android O; on newer devices the channel's importance
        // decides how intrusive the notification is.
        val priority = when (state.mode) {
            "card", "failed" -> NotificationCompat.PRIORITY_HIGH
            else -> NotificationCompat.PRIORITY_DEFAULT
        }
        val channelId = when (state.mode) {
            "card", "failed" -> CHANNEL_DECISION
            "completed" -> CHANNEL_HANDBACK
            else -> CHANNEL_CAPSULE
        }
        // A handback removes the running capsule first, so the finished state does not sit beside
        // a stale "running" entry.
        if (state.mode == "completed" || state.mode == "failed") {
            manager.cancel(NOTIFICATION_ID_CAPSULE)
        }

        // A blank or null session id falls back to the bare open link; Uri.encode escapes the id
        // so reserved characters cannot break the query.
        val openIntent = Intent(
            Intent.ACTION_VIEW,
            state.sessionId?.takeIf { it.isNotBlank() }
                ?.let { Uri.parse("belnenix://open?session=${Uri.encode(it)}") }
                ?: Uri.parse("belnenix://open"),
        ).apply {
            setPackage(context.packageName)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code is the hash of the card, session or "main" key, so different cards get
        // separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the intent when the same key is
        // posted again.
        val contentIntent = PendingIntent.getActivity(
            context,
            (state.cardId ?: state.sessionId ?: "main").hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // OEM-specific capsule extras are filled in by the organ adapter.
        val extras = Bundle()
        OemOrganAdapter.populateCapsuleExtras(extras, state)
        // The first matching branch wins, so a high-risk card is red rather than amber.
        val accent = when {
            state.highRisk || state.mode == "failed" -> COLOR_RED
            state.mode == "card" -> COLOR_AMBER
            state.mode == "completed" -> COLOR_EMERALD
            else -> COLOR_LAPIS
        }
        // Redacted public version shown where the private content is hidden,
        // so the prompt itself is never exposed on the lock screen.
        val safePublicText = when {
            // The high-risk check comes before the cardKind checks, so a high-risk question or
            // plan still shows the unlock wording.
            state.mode == "card" && state.highRisk -> localizedText(
                "Unlock to confirm a high-risk action",
                "有一项高风险操作等你解锁确认",
            )
            state.mode == "card" && state.cardKind == "question" -> localizedText(
                "A question needs your answer",
                "有一个问题等你回答",
            )
            state.mode == "card" && state.cardKind == "plan" -> localizedText(
                "A plan is ready for review",
                "有一份计划等你过目",
            )
            state.mode == "card" -> localizedText(
                "An action needs your decision",
                "有一项操作等你拍板",
            )
            state.mode == "failed" -> localizedText(
                "A chat was interrupted. Tap to view.",
                "有一条会话异常中断，点开查看",
            )
            state.mode == "completed" -> localizedText(
                "An update is ready for review",
                "有一条新进展等你过目",
            )
            else -> localizedText("Running", "正在推进任务")
        }
        // A separate, minimal notification on the same channel and colour: only shortChip and the
        // generic text reach the lock screen.
        val publicVersion = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_belnenix)
            .setColor(accent)
            .setContentTitle("Belnenix · ${state.shortChip}")
            .setContentText(safePublicText)
            .build()
        // Takes the first non-blank line of bigText. For "\n\nStep 2 done\nmore" this gives "Step
        // 2 done"; if every line is blank it falls back to subtitle.
        val contentText = state.bigText.lineSequence().firstOrNull { it.isNotBlank() } ?: state.subtitle

        // Running and card notifications are ongoing, so they cannot be swiped away. Handbacks
        // auto-cancel on tap, and running updates alert only on the first post. The sub text shows
        // shortChip when subtitle is blank or repeats it.
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_belnenix)
            .setColor(accent)
            .setContentTitle(state.title)
            .setSubText(state.subtitle.takeIf { it.isNotBlank() && it != state.shortChip } ?: state.shortChip)
            .setContentText(contentText)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(if (state.bigText.isBlank()) state.subtitle else state.bigText)
                    .setSummaryText(if (state.subtitle.isBlank()) state.shortChip else state.subtitle),
            )
            .setContentIntent(contentIntent)
            .setOngoing(state.mode == "running" || state.mode == "card")
            .setAutoCancel(state.mode == "completed" || state.mode == "failed")
            .setOnlyAlertOnce(state.mode == "running")
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setPriority(priority)
            .setCategory(
                when (state.mode) {
                    "card" -> NotificationCompat.CATEGORY_MESSAGE
                    "failed" -> NotificationCompat.CATEGORY_ERROR
                    "completed" -> NotificationCompat.CATEGORY_STATUS
                    else -> NotificationCompat.CATEGORY_PROGRESS
                },
            )
            .setGroup("belnenix_session_${state.sessionId ?: "main"}")
            .addExtras(extras)
        // The danger flag uses the same test as the red accent. No large icon is set when the
        // renderer returns null.
        NotificationAvatarRenderer.render(
            state.vendor,
            state.botColor,
            state.highRisk || state.mode == "failed",
        )?.let { notification.setLargeIcon(it) }

        // The dismissal id uses the same key order as the card id, so dismissing on one paired
        // device dismisses the matching notification on the other.
        val wearExtender = NotificationCompat.WearableExtender()
            .setDismissalId(state.cardId ?: state.sessionId ?: "belnenix-capsule")
        when (state.mode) {
            "card" -> {
                // The deny action is built once and shared by every card branch below.
                val denyAction = buildBroadcastAction(
                    context = context,
                    action = ACTION_WRIST_DENY,
                    label = state.denyLabel,
                    iconResource = R.drawable.ic_notif_deny,
                    cardState = state,
                    semanticAction = NotificationCompat.Action.SEMANTIC_ACTION_DELETE,
                )
                // High-risk and admission cards can only be confirmed after unlock;
                // questions offer no direct allow action.
                if (state.highRisk || state.cardKind == "admit") {
                    // This reuses contentIntent, so it opens the app. setAuthenticationRequired
                    // makes the system ask for a device unlock before the action fires.
                    val unlockAction = NotificationCompat.Action.Builder(
                        R.drawable.ic_notif_shield,
                        if (state.cardKind == "admit") localizedText("Check fingerprint", "核对指纹") else localizedText("Unlock to confirm", "解锁确认"),
                        contentIntent,
                    ).setAuthenticationRequired(true).build()
                    notification.addAction(unlockAction)
                    notification.addAction(denyAction)
                    // Only deny is mirrored to the watch, because confirming needs the phone
                    // unlocked.
                    wearExtender.addAction(denyAction)
                } else if (state.cardKind == "question") {
                    // A question gets a reply, a button that opens the app to show the options,
                    // and deny; the watch mirrors reply and deny only.
                    val replyAction = buildVoiceReplyAction(context, state)
                    val reviewAction = NotificationCompat.Action.Builder(
                        R.drawable.ic_notif_allow,
                        localizedText("View options", "看选项"),
                        contentIntent,
                    ).build()
                    notification.addAction(replyAction)
                    notification.addAction(reviewAction)
                    notification.addAction(denyAction)
                    wearExtender.addAction(replyAction)
                    wearExtender.addAction(denyAction)
                } else {
                    // Every other card kind, such as permission or plan, gets allow, deny and
                    // reply, and all three are mirrored to the watch.
                    val allowAction = buildBroadcastAction(
                        context = context,
                        action = ACTION_WRIST_ALLOW_NORMAL,
                        label = state.allowLabel,
                        iconResource = R.drawable.ic_notif_allow,
                        cardState = state,
                        semanticAction = NotificationCompat.Action.SEMANTIC_ACTION_THUMBS_UP,
                    )
                    val replyAction = buildVoiceReplyAction(context, state)
                    notification.addAction(allowAction)
                    notification.addAction(denyAction)
                    notification.addAction(replyAction)
                    wearExtender.addAction(allowAction)
                    wearExtender.addAction(denyAction)
                    wearExtender.addAction(replyAction)
                }
                // This reduces to highRisk && cardKind not "admit" and not "question": high-risk
                // non-admit cards get a reply action after the unlock and deny actions. It too
                // needs the phone unlocked, so it is not mirrored to the watch. Admit cards never
                // get one.
                if (state.cardKind != "question" && (state.highRisk || state.cardKind == "admit") && state.cardKind != "admit") {
                    // The Builder copies the plain voice reply action and adds the unlock
                    // requirement. It reuses that action's PendingIntent because the request code
                    // and intent are the same.
                    val lockedReplyAction = NotificationCompat.Action.Builder(buildVoiceReplyAction(context, state))
                        .setAuthenticationRequired(true).build()
                    notification.addAction(lockedReplyAction)
                }
            }
            else -> {
                // Non-card notifications offer a reply only when a non-blank session id exists to
                // route it to.
                if (!state.sessionId.isNullOrBlank()) {
                    val replyAction = buildVoiceReplyAction(context, state)
                    notification.addAction(replyAction)
                    wearExtender.addAction(replyAction)
                }
            }
        }
        // The extender writes its action list into the builder's extras when extend is called, so
        // it has to run after every wearExtender.addAction.
        notification.extend(wearExtender)

        // Posting again with the same id updates the existing notification in place instead of
        // adding a new one.
        manager.notify(notificationIdFor(state), notification.build())
    }

    /**
     * Shows a brief confirmation on the silent capsule channel. It clears the matching card and
     * the running capsule, and it expires on its own after 3.5 seconds. All receipts share one id,
     * so a newer receipt replaces the older one.
     */
    fun postTransientReceipt(
        context: Context,
        title: String,
        message: String,
        cardId: String? = null,
        sessionId: String? = null,
    ) {
        ensureChannels(context)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Skipped when both keys are null; otherwise the fallback "card" key would cancel whatever
        // card happens to sit on that id.
        if (cardId != null || sessionId != null) {
            dismissCardNotification(context, cardId = cardId, sessionId = sessionId)
        }
        manager.cancel(NOTIFICATION_ID_CAPSULE)
        val notification = NotificationCompat.Builder(context, CHANNEL_CAPSULE)
            .setSmallIcon(R.drawable.ic_stat_belnenix)
            .setColor(COLOR_EMERALD)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setTimeoutAfter(3_500)
            .build()
        manager.notify(NOTIFICATION_ID_RECEIPT, notification)
    }

    fun dismissCardNotification(
        context: Context,
        cardId: String?,
        sessionId: String?,
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // This must mirror the "card" branch of notificationIdFor: cardId, then sessionId, then
        // "card", masked to 13 bits.
        val key = cardId ?: sessionId ?: "card"
        manager.cancel(NOTIFICATION_ID_CARD_BASE + (key.hashCode() and 0x1FFF))
    }

    /**
     * Produces a button that fires a broadcast without opening any UI. The request code combines
     * the action with both ids, so allow and deny on the same card stay separate PendingIntents. A
     * null id appears as "null" in that string. The intent is immutable because the button sends
     * no input.
     */
    private fun buildBroadcastAction(
        context: Context,
        action: String,
        label: String,
        iconResource: Int,
        cardState: CapsuleState,
        semanticAction: Int,
    ): NotificationCompat.Action {
        val intent = Intent(action).apply {
            setPackage(context.packageName)
            putExtra(EXTRA_CARD_ID, cardState.cardId)
            putExtra(EXTRA_SESSION_ID, cardState.sessionId)
            putExtra(EXTRA_HIGH_RISK, cardState.highRisk)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            "$action:${cardState.cardId}:${cardState.sessionId}".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Action.Builder(iconResource, label, pendingIntent)
            .setSemanticAction(semanticAction)
            .setShowsUserInterface(false)
            .build()
    }

    private fun buildVoiceReplyAction(
        context: Context,
        cardState: CapsuleState,
    ): NotificationCompat.Action {
        // Questions get an answer prompt and other cards a reply prompt; both offer the three
        // quick-reply choices.
        val remoteInput = RemoteInput.Builder(KEY_REMOTE_VOICE_TEXT)
            .setLabel(
                if (cardState.cardKind == "question") {
                    localizedText("Write an answer…", "写一句回答…")
                } else {
                    localizedText("Send a reply…", "交代一句…")
                },
            )
            .setChoices(QUICK_REPLY_CHOICES)
            .build()
        // Carries the same extras as the broadcast buttons, so one receiver can route replies and
        // decisions by card and session.
        val intent = Intent(ACTION_WRIST_VOICE_REPLY).apply {
            setPackage(context.packageName)
            putExtra(EXTRA_CARD_ID, cardState.cardId)
            putExtra(EXTRA_SESSION_ID, cardState.sessionId)
            putExtra(EXTRA_HIGH_RISK, cardState.highRisk)
        }
        // Remote input needs a mutable PendingIntent to receive the typed/spoken text.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        // The "voice:" prefix keeps this request code apart from the allow and deny codes built
        // for the same card.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            "voice:${cardState.cardId}:${cardState.sessionId}".hashCode(),
            intent,
            flags,
        )
        // setAllowGeneratedReplies lets the system or a wearable suggest replies beside the fixed
        // choices.
        return NotificationCompat.Action.Builder(
            R.drawable.ic_notif_reply,
            cardState.replyLabel,
            pendingIntent,
        )
            .addRemoteInput(remoteInput)
            .setAllowGeneratedReplies(true)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .build()
    }

    /**
     * Decrypts a sealed lockcard with the given key, parses its plaintext and posts
     * the resulting capsule. Returns false when decryption or parsing fails.
     */
    fun decryptAndPostSealedLockcard(
        context: Context,
        lockcardKeyB64: String,
        sealedZ: String,
    ): Boolean {
        // A failed decryption Result becomes null here, so the method returns false without
        // posting anything.
        val plaintext = BelnenixCryptoBridge.openLockcard(lockcardKeyB64, sealedZ).getOrNull() ?: return false
        // A plaintext that does not parse into a CapsuleState also returns false, again before any
        // notification is touched.
        val state = NotificationPayloadFormatter.parseLockcardPlainJson(plaintext) ?: return false
        // The parsed state goes through the normal path, so its mode decides the id, channel and
        // actions exactly as for locally built states.
        postCapsule(context, state)
        return true
    }
}
