/*
 * Runs the phone side of an outbound pair handshake over one WebSocket. A "challenge" frame is
 * answered with a hello addressed to the invite's daemon, and a "welcome" frame is answered with a
 * sealed pair knock. After that, encrypted frames are opened with the codec and `pairSessionKey`:
 * a pending approval is reported through the callback, and admission or denial settles
 * `resultDeferred` for the caller awaiting it.
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.EnvelopeOpenOutcome
import ai.belnenix.core.nativebridge.NativeIdentity
import ai.belnenix.core.nativebridge.NativeSessionCodec
import ai.belnenix.core.nativebridge.ParsedPairInvite
import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.core.nativebridge.WireEnvelope
import ai.belnenix.core.nativebridge.localizedText
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Outbound-pair WebSocket listener.
 *
 * 负责 pair WS 的 challenge/welcome/sealed-outcome 状态机。上下文
 * (identity / invite / deviceName / codec / pairSessionKey)由 [WireTransport] 的 connectAndPair
 * 装配,本类只负责 onMessage/onFailure 状态机。收到 pair_ok(Admitted)或 pair_denied(Denied)
 * 即完成 [resultDeferred];socket 失败时以异常完成。
 */
class PairSocketListener(
  private val identity: NativeIdentity,
  private val invite: ParsedPairInvite,
  private val deviceName: String,
  private val codec: NativeSessionCodec,
  private val pairSessionKey: String,
  private val resultDeferred: CompletableDeferred<WireTransport.PairOutcome>,
  private val onPendingFingerprint: (fingerprint: String, approverName: String) -> Unit,
) : WebSocketListener() {
  override fun onMessage(webSocket: WebSocket, text: String) {
    // Text that is not a JSON object is dropped silently and the socket stays open.
    val frame = runCatching { BelnenixCryptoBridge.json.parseToJsonElement(text).jsonObject }
      .getOrNull() ?: return
    // The frame type is read from "t" first and from "type" only when "t" is absent.
    val type = frame["t"]?.jsonPrimitive?.contentOrNull ?: frame["type"]?.jsonPrimitive?.contentOrNull
    when (type) {
      "challenge" -> {
        val nonce = frame["nonce"]?.jsonPrimitive?.contentOrNull ?: return
        // If building the hello fails, nothing is sent, and the handshake waits for another frame
        // or a socket failure.
        val hello = BelnenixCryptoBridge.buildHello(identity, nonce, listOf(invite.daemonId), false)
          .getOrNull() ?: return
        webSocket.send(hello.wireJson)
      }
      "welcome" -> {
        // The knock uses sequence 1 because it is the only sealed message this listener sends.
        val envelope = BelnenixCryptoBridge.sealPairKnock(
          identity,
          invite,
          deviceName = deviceName,
          role = "phone",
          seq = 1L,
        ).getOrNull() ?: return
        webSocket.send(BelnenixCryptoBridge.json.encodeToString(WireEnvelope.serializer(), envelope))
      }
      else -> {
        // Frames of unknown type without "ct" are ignored; only frames that carry "ct" are passed
        // to the codec.
        if (!frame.containsKey("ct")) return
        val opened = codec.open(pairSessionKey, identity.deviceId, text).getOrNull()
        // Decode failures and outcomes other than a decoded frame are ignored.
        if (opened !is EnvelopeOpenOutcome.DecodedFrame) return
        when (opened.frame["t"]?.jsonPrimitive?.contentOrNull) {
          "pair_pending" -> {
            // A missing fingerprint becomes an empty string, and the callback runs again for each
            // pair_pending frame.
            val fp = opened.frame["fingerprint"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val by = opened.frame["approver"]?.jsonPrimitive?.contentOrNull
              ?: localizedText("Paired device", "已配对设备")
            onPendingFingerprint(fp, by)
          }
          "pair_ok" -> {
            // A missing home_id gives an empty daemon id rather than a failure, and the name falls
            // back to the invite's name.
            val daemonId = opened.frame["home_id"]?.jsonPrimitive?.contentOrNull ?: ""
            val name = opened.frame["name"]?.jsonPrimitive?.contentOrNull ?: invite.name
            val homeName = opened.frame["home_name"]?.jsonPrimitive?.contentOrNull
            // complete does nothing once the deferred is settled, so the first admitted or denied
            // frame decides the outcome.
            resultDeferred.complete(WireTransport.PairOutcome.Admitted(daemonId, name, homeName))
          }
          "pair_denied" -> {
            val reason = opened.frame["code"]?.jsonPrimitive?.contentOrNull ?: "denied"
            resultDeferred.complete(WireTransport.PairOutcome.Denied(reason))
          }
          else -> { /* tolerate unknown frames; the socket stays open */ }
        }
      }
    }
  }

  override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
    // A socket failure after an outcome is already set is ignored, so it cannot replace the
    // result.
    if (!resultDeferred.isCompleted) resultDeferred.completeExceptionally(t)
  }
}
