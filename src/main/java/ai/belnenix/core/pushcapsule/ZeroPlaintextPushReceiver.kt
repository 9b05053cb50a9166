/*
 * Turns incoming push broadcasts into Live Capsule notifications and wake-sync requests. onReceive
 * handles three broadcast actions. UnifiedPush messages are parsed from JSON, FCM data extras are
 * rebuilt into a JSON object, and new endpoints are saved in the keystore vault. The extracted
 * fields go to handleExtractedFields. It tries the sealed lockcard first, then the
 * session-encrypted envelope, and posts a generic capsule only if neither posted one. The embedder
 * callbacks live in companion fields with private setters. They are read at call time, so a
 * callback set after a broadcast is handled does not see that broadcast.
 */
package ai.belnenix.core.pushcapsule

import ai.belnenix.core.nativebridge.EnvelopeOpenOutcome
import ai.belnenix.core.nativebridge.NativeSessionCodec
import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.AndroidKeystoreVault
import ai.belnenix.core.store.HomeStore

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent


import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Handles sealed push payloads:
 * - `org.unifiedpush.android.connector.MESSAGE`: JSON payload in `bytesMessage` (UTF-8) or `message`.
 * - `ai.belnenix.push.FCM_DATA`: push fields carried on the intent as flat string extras.
 *
 * The receiver:
 *   1. Decrypts the sealed lockcard with the locally-stored lockcard key, or else opens the
 *      envelope with the session key derived for the paired peer.
 *   2. Posts a Live Capsule via [LiveCapsuleManager.postCapsule], falling back to a generic one.
 *
 * It also handles `org.unifiedpush.android.connector.NEW_ENDPOINT`, storing the new
 * endpoint URL and notifying the embedder.
 */
class ZeroPlaintextPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_UNIFIED_PUSH_MESSAGE -> {
                // bytesMessage takes precedence over the message string. If both are missing, an
                // empty string is passed on, and extractPushFieldsFromJson decides what that
                // yields.
                val rawBytes = intent.getByteArrayExtra("bytesMessage")
                val raw = rawBytes?.decodeToString()
                    ?: intent.getStringExtra("message").orEmpty()
                handleSealedPayloadJson(context, raw)
            }
            ACTION_UNIFIED_PUSH_NEW_ENDPOINT -> {
                val endpoint = intent.getStringExtra("endpoint").orEmpty().trim()
                // Only https endpoints and values starting with the loopback http prefix are
                // stored. Anything else, including a blank value, is dropped without invoking the
                // endpoint callback.
                if (endpoint.startsWith("https://") || endpoint.startsWith("http://127.0.0.1")) {
                    val vault = AndroidKeystoreVault(context)
                    vault.put("unified_push_endpoint", endpoint)
                    onUnifiedPushEndpointChanged?.invoke(endpoint)
                }
            }
            ACTION_BELNENIX_FCM_DATA -> {
                val payload = buildJsonObject {
                    // Only these nine keys are copied, each as a string primitive. Extras that are
                    // absent are left out of the object instead of being set to null.
                    listOf("v", "kind", "belnenix", "event", "request_id", "body", "z", "state", "env").forEach { key ->
                        intent.getStringExtra(key)?.let { put(key, JsonPrimitive(it)) }
                    }
                }
                handleExtractedFields(context, NotificationPayloadFormatter.extractPushFieldsFromObject(payload))
            }
        }
    }

    fun handleSealedPayloadJson(context: Context, rawJson: String) {
        val fields = NotificationPayloadFormatter.extractPushFieldsFromJson(rawJson) ?: return
        handleExtractedFields(context, fields)
    }

    private fun handleExtractedFields(context: Context, fields: NotificationPayloadFormatter.ExtractedPushFields) {
        val vault = AndroidKeystoreVault(context)

        // An end event without a sealed lockcard takes a short path: it dismisses the capsule and
        // requests a sync, skipping decryption and the fallback.
        if (fields.kind == "activity" && fields.event == "end" &&
            (fields.sealedZ.isNullOrBlank())
        ) {
            LiveCapsuleManager.dismissCapsule(context)
            onWakeSyncRequested?.invoke()
            return
        }

        // The lockcard path needs both a non-blank sealed payload and a stored lockcard key. Its
        // result is whatever decryptAndPostSealedLockcard reports.
        val decryptedFromSealedZ =
            if (!fields.sealedZ.isNullOrBlank()) {
                val keyB64 = vault.get("lockcard_key_b64")
                if (!keyB64.isNullOrBlank()) {
                    LiveCapsuleManager.decryptAndPostSealedLockcard(context, keyB64, fields.sealedZ)
                } else {
                    false
                }
            } else {
                false
            }

        val decryptedFromEnvelope =
            if (!decryptedFromSealedZ && !fields.envelopeJson.isNullOrBlank()) {
                tryDecryptEnvelopeAndPost(context, vault, fields.envelopeJson)
            } else {
                false
            }

        val posted = decryptedFromSealedZ || decryptedFromEnvelope

        if (!posted) {
            // End events never get a fallback capsule. An end event that carried a sealed payload
            // which failed to decrypt just leaves the current capsule in place.
            if (fields.event != "end") {
                val isAction =
                    fields.kind == "permission" || fields.kind == "elicitation" || fields.kind == "card"
                // For example, kind "elicitation" gives the Question label in card mode,
                // "permission" gives Needs You in card mode, and any other kind gives Update in
                // completed mode.
                val statusLabel = when {
                    fields.kind == "elicitation" -> localizedText("Question", "有个问题")
                    isAction -> localizedText("Needs You", "等你拍板")
                    else -> localizedText("Update", "新进展")
                }
                // A non-blank fallback body from the push wins over the localized default text.
                val fallbackBody =
                    fields.fallbackBody?.takeIf { it.isNotBlank() }
                        ?: if (isAction) {
                            localizedText(
                                "An action needs your decision. Tap to view.",
                                "有一项操作等你拍板，点击打开查看",
                            )
                        } else {
                            localizedText(
                                "A chat has an update. Tap to sync.",
                                "会话有新进展，点击打开同步",
                            )
                        }
                val fallbackMode =
                    if (isAction) {
                        "card"
                    } else {
                        "completed"
                    }
                LiveCapsuleManager.postCapsule(
                    context = context,
                    state =
                        LiveCapsuleManager.CapsuleState(
                            mode = fallbackMode,
                            title = "Belnenix",
                            subtitle = statusLabel,
                            shortChip = statusLabel,
                            bigText = fallbackBody,
                            cardId = fields.requestId,
                        ),
                )
            }
        }

        // Always request a sync after handling the push.
        onWakeSyncRequested?.invoke()
    }

    /**
     * Returns true only when a decoded frame was parsed into a capsule and posted. Any missing
     * vault entry, failed key derivation, sender mismatch or thrown error yields false, which lets
     * the caller post the generic capsule.
     */
    private fun tryDecryptEnvelopeAndPost(
        context: Context,
        vault: AndroidKeystoreVault,
        envelopeJson: String,
    ): Boolean {
        return try {
            val edB64 = vault.get("ed_seed_b64") ?: return false
            val xB64 = vault.get("x_seed_b64") ?: return false
            val peerJson = vault.get("paired_peer_v1") ?: return false

            val peer = BelnenixCryptoBridge.json.decodeFromString(
                HomeStore.PersistedPeerState.serializer(),
                peerJson,
            )
            val identity = BelnenixCryptoBridge.identityFromSeeds(edB64, xB64).getOrNull() ?: return false
            val root = BelnenixCryptoBridge.json.parseToJsonElement(envelopeJson).jsonObject
            // An envelope without a "from" field is treated as coming from the paired daemon. An
            // explicit "from" naming any other daemon is rejected before any key is derived.
            val fromDaemon = root["from"]?.jsonPrimitive?.contentOrNull ?: peer.daemonId
            if (fromDaemon != peer.daemonId) return false
            val sessionKey =
                BelnenixCryptoBridge
                    .deriveSessionKey(identity, peer.daemonId, peer.daemonXB64)
                    .getOrNull() ?: return false
            val withType =
                if (root.containsKey("t")) {
                    envelopeJson
                } else {
                    JsonObject(root + ("t" to JsonPrimitive("frame"))).toString()
                }
            // use closes the codec once open returns. Outcomes other than a decoded frame, a null
            // from a failed open, or an unparsable frame all give false.
            NativeSessionCodec().use { codec ->
                when (val outcome = codec.open(sessionKey, identity.deviceId, withType).getOrNull()) {
                    is EnvelopeOpenOutcome.DecodedFrame ->
                        NotificationPayloadFormatter
                            .parseDecodedWireFrame(outcome.frame)
                            ?.let { capsule ->
                                LiveCapsuleManager.postCapsule(context, capsule)
                                true
                            } ?: false
                    else -> false
                }
            }
        } catch (_: Throwable) {
            // Catching Throwable also covers malformed peer or envelope JSON, so a bad payload
            // falls through to the generic capsule instead of crashing the receiver.
            false
        }
    }

    companion object {
        const val ACTION_UNIFIED_PUSH_MESSAGE = "org.unifiedpush.android.connector.MESSAGE"
        const val ACTION_UNIFIED_PUSH_NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT"
        /** Action carrying FCM data pushes as flat string extras. */
        const val ACTION_BELNENIX_FCM_DATA = "ai.belnenix.push.FCM_DATA"

        /** Hook the embedder uses to be notified when the endpoint URL changes. */
        @Volatile
        var onUnifiedPushEndpointChanged: ((String) -> Unit)? = null
            private set

        /**
         * Invoked after each handled push so the embedder can start a sync.
         */
        @Volatile
        var onWakeSyncRequested: (() -> Unit)? = null
            private set

        /**
         * A later call replaces the previous callback. There is no way to register more than one
         * listener.
         */
        fun setOnUnifiedPushEndpointChanged(callback: (String) -> Unit) { onUnifiedPushEndpointChanged = callback }

        /**
         * This is invoked at the end of every message or FCM handling path that gets past field
         * extraction, including the early end-event return.
         */
        fun setOnWakeSyncRequested(callback: () -> Unit) { onWakeSyncRequested = callback }
    }
}
