/*
 * Handles text frames on one socket attempt by parsing each as a JSON object and choosing a branch
 * by its "t" or "type" field. A challenge is answered with a hello whose client nonce is stored in
 * the shared clientNonceSent reference. A later LAN welcome checks the peer's proof against that
 * same nonce, so that proof can only pass after the challenge has been answered. Both welcome
 * branches set the shared handshaked flag and the transport's link state, then signal
 * linkWakeSignal. The closing, closed and failure callbacks all complete closedSignal.
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.NativeIdentity
import ai.belnenix.core.nativebridge.NativeSessionCodec
import ai.belnenix.core.nativebridge.BelnenixCryptoBridge

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Socket listener for one endpoint attempt: handles presence/peer updates, the welcome
 * (LAN: verifies the entry proof; relay: marks the link connected and flushes the push
 * registration), answers a challenge with a hello, and hands encrypted envelopes to
 * [WireTransport.handleIncomingEnvelope], acknowledging them on the relay.
 */
internal class EndpointWebSocketListener(
    private val identity: NativeIdentity,
    private val transport: WireTransport,
    private val isLanAttempt: Boolean,
    private val clientNonceSent: Ref.ObjectRef<String?>,
    private val lanPeer: WireTransport.PeerTarget?,
    private val handshaked: Ref.BooleanRef,
    private val codec: NativeSessionCodec,
    private val closedSignal: CompletableDeferred<Unit>,
) : WebSocketListener() {
    override fun onMessage(ws: WebSocket, text: String) {
        // Text that does not parse as a JSON object is dropped without any reply.
        val obj = runCatching { BelnenixCryptoBridge.json.parseToJsonElement(text).jsonObject }
            .getOrElse { return }
        // "t" is read before "type"; when neither is a string, type is null and the frame goes to
        // the else branch.
        val type = obj["t"]?.jsonPrimitive?.contentOrNull
            ?: obj["type"]?.jsonPrimitive?.contentOrNull

        when (type) {
            "presence", "peer" -> {
                // A presence or peer frame with neither "id" nor "device" is ignored.
                val id = obj["id"]?.jsonPrimitive?.contentOrNull
                    ?: obj["device"]?.jsonPrimitive?.contentOrNull ?: return
                // "online" may arrive as a string or a bare boolean.
                val online = obj["online"]?.jsonPrimitive?.contentOrNull == "true" ||
                    obj["online"]?.toString() == "true"
                // A missing "online" field, or any value other than true, reports the peer as
                // offline.
                transport.onPeerPresence(id, online, false)
            }

            "welcome" -> {
                // A LAN attempt with no target peer takes the relay branch instead.
                if (isLanAttempt && lanPeer != null) {
                    // The signature is either nested as {"proof":{"sig":...}} or given as the proof itself.
                    val proof = obj["proof"]
                    val sig = (proof as? JsonObject)?.get("sig")?.jsonPrimitive?.contentOrNull
                        ?: proof?.jsonPrimitive?.contentOrNull
                        ?: ""
                    val nonce = clientNonceSent.element ?: ""
                    // The proof is checked against the peer's device ID and public key, the nonce
                    // this socket sent in its hello, and this device's own ID.
                    val ok = BelnenixCryptoBridge.verifyEntryWelcome(
                        lanPeer.deviceId,
                        lanPeer.edPubB64,
                        nonce,
                        identity.deviceId,
                        sig,
                    )
                    // Closing with 4001 and returning here leaves handshaked and the link state
                    // unchanged.
                    if (!ok) {
                        ws.close(4001, "entry_proof_invalid")
                        return
                    }
                    handshaked.element = true
                    transport._linkState.value = WireTransport.LinkState.CONNECTED_LAN
                    transport.linkWakeSignal.trySend(Unit)
                    transport.onPeerPresence(lanPeer.deviceId, true, true)
                } else {
                    handshaked.element = true
                    transport._linkState.value = WireTransport.LinkState.CONNECTED_RELAY
                    transport.linkWakeSignal.trySend(Unit)
                    // Each string entry in a relay welcome's "online" array is marked online; a
                    // missing or non-array field marks no one.
                    transport.flushPushRegistration()
                    (obj["online"] as? JsonArray)?.forEach { elem ->
                        elem.jsonPrimitive.contentOrNull?.let {
                            transport.onPeerPresence(it, true, false)
                        }
                    }
                }
            }

            "challenge" -> {
                // A challenge without a nonce gets no hello.
                val nonce = obj["nonce"]?.jsonPrimitive?.contentOrNull ?: return
                val hello = BelnenixCryptoBridge.buildHello(
                    identity,
                    nonce,
                    transport.peersById.keys.toList(),
                    isLanAttempt,
                ).getOrElse { return }
                // The nonce is stored before sending, so the matching welcome can be verified
                // against it.
                clientNonceSent.element = hello.clientNonce
                ws.send(hello.wireJson)
            }

            else -> {
                // Frames without a known type may be encrypted envelopes.
                if (obj.containsKey("ct") && obj.containsKey("nonce")) {
                    transport.handleIncomingEnvelope(identity, codec, text, obj)
                    val from = obj["from"]?.jsonPrimitive?.contentOrNull
                    val seq = obj["seq"]?.jsonPrimitive?.longOrNull
                    // Only relay frames with a non-empty sender and a numeric seq are
                    // acknowledged, and only after the envelope has been handed on. For example,
                    // from "A" with seq 7 sends {"t":"ack","to":"A","seq":7}.
                    if (!isLanAttempt && !from.isNullOrEmpty() && seq != null) {
                        val ack = buildJsonObject {
                            put("t", "ack")
                            put("to", from)
                            put("seq", seq)
                        }
                        ws.send(ack.toString())
                    }
                }
            }
        }
    }

    override fun onClosing(ws: WebSocket, code: Int, reason: String) {
        // Replies with the peer's own close code and reason to finish the close handshake.
        ws.close(code, reason)
        closedSignal.complete(Unit)
    }

    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
        // Completing an already completed deferred has no effect, so several of these callbacks
        // may fire safely in any order.
        closedSignal.complete(Unit)
    }

    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
        closedSignal.complete(Unit)
    }
}
