/*
 * Exposes the native crypto library as Kotlin calls that return Result values or plain booleans
 * and bytes. Each public method first calls BelnenixNative.ensureLoaded, then forwards strings,
 * base64 seeds or bytes to one native function. Most native functions answer with a JSON string
 * shaped as ok, error and data, which unwrap turns into a typed value or a failure. A
 * NativeIdentity supplies the ed and x seeds that the signing, sealing and key-derivation calls
 * read from it. parseOpenOutcome applies the same envelope check, then maps a status field onto
 * EnvelopeOpenOutcome variants.
 */
package ai.belnenix.core.nativebridge

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object BelnenixCryptoBridge {
    /**
     * This is the only decoder for native responses. ignoreUnknownKeys lets a response carry
     * fields the Kotlin types lack without failing the decode. encodeDefaults=false and
     * explicitNulls=false keep default-valued and null properties out of anything this instance
     * encodes.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }

    /**
     * runCatching turns every parse, shape or decode exception into Result.failure, so callers
     * never see a throw from here. T must be reified because decodeFromJsonElement needs its
     * serializer. For example, {"ok":false,"error":"bad seed"} fails with message "bad seed", and
     * {"ok":true} with no data fails with the missing-data message.
     */
    private inline fun <reified T> unwrap(rawJson: String): Result<T> = runCatching {
        val root = json.parseToJsonElement(rawJson).jsonObject
        // A missing ok, a JSON null, or any value that does not read as true counts as failure. A
        // non-primitive ok makes jsonPrimitive throw, which also ends as a failure.
        if (root["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw IllegalStateException(root["error"]?.jsonPrimitive?.contentOrNull ?: localizedText("Encryption error", "未知底层密码学错误"))
        }
        // data is present but may not match T, in which case the decode throws and the Result is a
        // failure.
        json.decodeFromJsonElement<T>(root["data"] ?: throw IllegalStateException(localizedText("Missing data in the encryption response", "底层返回缺少 data 字段")))
    }

    fun generateIdentity(): Result<NativeIdentity> {
        // Every public method repeats this call before it makes its native call.
        BelnenixNative.ensureLoaded()
        return unwrap(BelnenixNative.nativeGenerateIdentity())
    }

    fun identityFromSeeds(edSeedB64: String, xSeedB64: String): Result<NativeIdentity> {
        BelnenixNative.ensureLoaded()
        return unwrap(BelnenixNative.nativeIdentityFromSeeds(edSeedB64, xSeedB64))
    }

    fun parsePairUrl(url: String): Result<ParsedPairInvite> {
        BelnenixNative.ensureLoaded()
        return unwrap(BelnenixNative.nativeParsePairUrl(url))
    }

    /**
     * peers is sent to the native side as a JSON array string, so ["a","b"] becomes
     * "[\"a\",\"b\"]" and an empty list becomes "[]".
     */
    fun buildHello(identity: NativeIdentity, serverNonce: String, peers: List<String>, includeClientNonce: Boolean = false): Result<HelloPacket> {
        BelnenixNative.ensureLoaded()
        return unwrap(
            BelnenixNative.nativeBuildHello(
                identity.edSeedB64,
                identity.xSeedB64,
                serverNonce,
                json.encodeToString(peers),
                includeClientNonce
            )
        )
    }

    /**
     * There is no JSON envelope and no Result here; the native boolean is returned as is.
     */
    fun verifyEntryWelcome(daemonId: String, daemonEdPub: String, clientNonce: String, myDeviceId: String, proofSigB64: String): Boolean {
        BelnenixNative.ensureLoaded()
        return BelnenixNative.nativeVerifyEntryWelcome(daemonId, daemonEdPub, clientNonce, myDeviceId, proofSigB64)
    }

    /**
     * The daemon id, daemon x key and code come from a ParsedPairInvite, such as the one
     * parsePairUrl returns. role defaults to "phone" and seq defaults to 1.
     */
    fun sealPairKnock(
        identity: NativeIdentity,
        invite: ParsedPairInvite,
        deviceName: String,
        role: String = "phone",
        seq: Long = 1,
    ): Result<WireEnvelope> {
        BelnenixNative.ensureLoaded()
        return unwrap(
            BelnenixNative.nativeSealPairKnock(
                identity.edSeedB64,
                identity.xSeedB64,
                invite.daemonId,
                invite.daemonXB64,
                invite.code,
                deviceName,
                role,
                seq,
            )
        )
    }

    /**
     * Only the identity's x seed and deviceId are sent; the ed seed plays no part in this
     * derivation.
     */
    fun deriveSessionKey(identity: NativeIdentity, peerId: String, peerXPub: String): Result<String> {
        BelnenixNative.ensureLoaded()
        return unwrap(BelnenixNative.nativeDeriveSessionKey(identity.xSeedB64, identity.deviceId, peerId, peerXPub))
    }

    /**
     * With no body given, the frame is built from the empty object "{}".
     */
    fun buildAskFrame(askId: String, verb: String, bodyJson: String = "{}"): Result<String> {
        BelnenixNative.ensureLoaded()
        return unwrap(BelnenixNative.nativeBuildAskFrame(askId, verb, bodyJson))
    }

    fun signWriteFrame(
        identity: NativeIdentity,
        homeId: String,
        toDaemonId: String,
        verb: String,
        writeId: String,
        bodyJson: String,
    ): Result<String> {
        BelnenixNative.ensureLoaded()
        return unwrap(BelnenixNative.nativeSignWriteFrame(identity.edSeedB64, identity.xSeedB64, homeId, toDaemonId, verb, writeId, bodyJson))
    }

    /**
     * The result decodes into a batch rather than a single envelope, starting at seqStart.
     * compressZ defaults to true.
     */
    fun sealFrame(
        sessionKeyB64: String,
        seqStart: Long,
        fromId: String,
        toId: String,
        frameJson: String,
        compressZ: Boolean = true,
    ): Result<SealedEnvelopeBatch> {
        BelnenixNative.ensureLoaded()
        return unwrap(BelnenixNative.nativeSealFrame(sessionKeyB64, seqStart, fromId, toId, frameJson, compressZ))
    }

    /**
     * A null toolName, subject or cwd is sent as "", so null and an empty string give the native
     * side identical arguments.
     */
    fun requestHash(cardId: String, toolName: String?, subject: String?, cwd: String?, inputJson: String): Result<String> {
        BelnenixNative.ensureLoaded()
        return unwrap(BelnenixNative.nativeRequestHash(cardId, toolName.orEmpty(), subject.orEmpty(), cwd.orEmpty(), inputJson))
    }

    /**
     * This returns raw bytes from the native side with no JSON envelope to check.
     */
    fun presenceMessage(homeId: String, deviceId: String, cardId: String, hash: String, expiresAt: String, button: String): ByteArray {
        BelnenixNative.ensureLoaded()
        return BelnenixNative.nativePresenceMessage(homeId, deviceId, cardId, hash, expiresAt, button)
    }

    /** DER 编码的 ECDSA P-256 签名转为原始格式(Base64)。 */
    fun convertStrongBoxDerSignature(derSig: ByteArray, message: ByteArray, facePubHex: String): Result<String> {
        // message and facePubHex travel with the signature to the native call, and the base64
        // result comes back through the usual ok/data envelope.
        BelnenixNative.ensureLoaded()
        return unwrap(BelnenixNative.nativeDerEcdsaToRawP256B64(derSig, message, facePubHex))
    }

    /**
     * The result stays an untyped JsonObject, so callers must read its fields themselves. role
     * defaults to "phone".
     */
    fun signGenesisHome(identity: NativeIdentity, deviceName: String, role: String = "phone"): Result<JsonObject> {
        BelnenixNative.ensureLoaded()
        return unwrap(BelnenixNative.nativeSignGenesis(identity.edSeedB64, identity.xSeedB64, deviceName, role))
    }

    /** 在原生层重放 member 链记录。 */
    fun replayMemberChain(recordsJson: String): Result<JsonObject> {
        BelnenixNative.ensureLoaded()
        return unwrap(BelnenixNative.nativeReplayChain(recordsJson))
    }

    /** 以本机身份签一条 member 记录。 */
    fun signMemberOp(
        identity: NativeIdentity,
        recordsJson: String,
        op: String,
        targetDevice: String,
        targetEdHex: String = "",
        targetXHex: String = "",
        name: String = "",
        role: String = "",
    ): Result<JsonObject> {
        // Optional target and naming fields default to "", so an omitted field reaches the native
        // side as an empty string rather than being left out. The existing records are sent along
        // with op.
        BelnenixNative.ensureLoaded()
        return unwrap(
            BelnenixNative.nativeSignMemberOp(
                identity.edSeedB64, identity.xSeedB64, recordsJson, op,
                targetDevice, targetEdHex, targetXHex,
                name, role,
            )
        )
    }

    /** 以本机身份签一条判决。 */
    fun signJudgment(
        identity: NativeIdentity,
        homeId: String,
        machineId: String,
        kind: String,
        payloadJson: String = "",
        proposalId: String = "",
        verdict: String = "",
        reason: String = "",
        ruleId: String = "",
    ): Result<JsonObject> {
        // Every optional argument defaults to "", so a judgment kind that needs only some fields
        // leaves the rest empty.
        BelnenixNative.ensureLoaded()
        return unwrap(
            BelnenixNative.nativeSignJudgment(
                identity.edSeedB64, identity.xSeedB64, homeId, machineId, kind,
                payloadJson, proposalId, verdict, reason, ruleId,
            )
        )
    }

    fun openLockcard(lockcardKeyB64: String, sealedZ: String): Result<String> {
        BelnenixNative.ensureLoaded()
        return unwrap(BelnenixNative.nativeOpenLockcard(lockcardKeyB64, sealedZ))
    }

    fun validateModel(catalogJson: String, selectionJson: String): Result<JsonObject> {
        BelnenixNative.ensureLoaded()
        return unwrap(BelnenixNative.nativeValidateModel(catalogJson, selectionJson))
    }

    /** 块校验:对原始字节算 SHA-256 并与期望比对。 */
    fun verifyBlockSha256(expectedHex: String, rawBytes: ByteArray): Boolean {
        // The native boolean comes back directly, so a mismatch and a native-side error are not
        // told apart here.
        BelnenixNative.ensureLoaded()
        return BelnenixNative.nativeVerifyBlockSha256(expectedHex, rawBytes)
    }

    /**
     * 在原生层跑一轮离线对话回合。
     * @param parentTurnId 续链 id;为 null 时传空串。
     */
    fun runOfflineTurn(sourceJson: String, systemPrompt: String, historyJson: String, userPrompt: String, parentTurnId: String?, nodeId: String): Result<JsonObject> {
        // The result stays an untyped JsonObject.
        BelnenixNative.ensureLoaded()
        return unwrap(
            BelnenixNative.nativeRunOfflineTurn(
                sourceJson,
                systemPrompt,
                historyJson,
                userPrompt,
                parentTurnId.orEmpty(),
                nodeId,
            )
        )
    }

    /** 把原生层的解封结果解析为 EnvelopeOpenOutcome。 */
    internal fun parseOpenOutcome(rawJson: String): Result<EnvelopeOpenOutcome> = runCatching {
        // This repeats unwrap's ok and error check, but data must be a JSON object, because its
        // fields are read one by one instead of being decoded.
        val root = json.parseToJsonElement(rawJson).jsonObject
        if (root["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw IllegalStateException(root["error"]?.jsonPrimitive?.contentOrNull ?: localizedText("Encryption error", "未知底层密码学错误"))
        }
        val data = (root["data"] ?: throw IllegalStateException(localizedText("Missing data in the encryption response", "底层返回缺少 data 字段"))).jsonObject
        // Take {"status":"version_mismatch","theirs":"3"}, which yields VersionMismatch(theirs=3,
        // isVersionFrame=false); a theirs that is not numeric becomes null. "frame" or
        // "upgrade_ack" without its object makes !! throw, which runCatching turns into a failure.
        // A missing or unknown status becomes Ignored, with the reason field or "unknown".
        when (data["status"]?.jsonPrimitive?.contentOrNull) {
            "frame" -> EnvelopeOpenOutcome.DecodedFrame(data["frame"]!!.jsonObject)
            "upgrade_ack" -> EnvelopeOpenOutcome.UpgradeAck(data["ack"]!!.jsonObject)
            "version_mismatch" -> EnvelopeOpenOutcome.VersionMismatch(theirs = data["theirs"]?.jsonPrimitive?.contentOrNull?.toLongOrNull(), isVersionFrame = data["is_version_frame"]?.jsonPrimitive?.booleanOrNull == true)
            "partial" -> EnvelopeOpenOutcome.PartialSegment
            else -> EnvelopeOpenOutcome.Ignored(data["reason"]?.jsonPrimitive?.contentOrNull ?: "unknown")
        }
    }
}
