// Stand-in for the native library belnenix_mobile (built with the desktop daemon, outside this
// repository). belnenix_mobile.c forwards every BelnenixNative external here unchanged; the daemon
// stand-in calls the same functions for its side. Formats are this stand-in's own (see README).
package ai.belnenix.stubs.nativelib

import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object BelnenixMobile {
    /** Wire protocol version: pair links and sealed frames carry it. */
    const val PROTOCOL = 1L

    private val codecs = ConcurrentHashMap.newKeySet<Long>()
    private val nextCodec = AtomicLong(1)

    /** The envelope BelnenixCryptoBridge.unwrap reads; any failure answers ok:false with its message. */
    private fun answer(block: () -> JsonElement): String = try {
        buildJsonObject { put("ok", true); put("data", block()) }.toString()
    } catch (e: Exception) {
        buildJsonObject { put("ok", false); put("error", e.message ?: e.javaClass.simpleName) }.toString()
    }

    private fun obj(text: String) = MobileCrypto.json.parseToJsonElement(text).jsonObject

    fun identityJson(keys: MobileCrypto.Keys) = buildJsonObject {
        put("device_id", keys.deviceId)
        // Seeds in base64url, the form AccountManager decodes to sign account and data-server calls.
        put("ed_seed_b64", java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(keys.edSeed))
        put("x_seed_b64", java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(keys.xSeed))
        put("ed_pub_b64", MobileCrypto.b64(keys.edPub))
        put("x_pub_b64", MobileCrypto.b64(keys.xPub))
        put("ed_pub_hex", MobileCrypto.hex(keys.edPub))
        put("x_pub_hex", MobileCrypto.hex(keys.xPub))
        put("fingerprint", keys.fingerprint)
    }

    @JvmStatic fun nativeGenerateIdentity(): String =
        answer { identityJson(MobileCrypto.Keys(MobileCrypto.random(32), MobileCrypto.random(32))) }

    @JvmStatic fun nativeIdentityFromSeeds(edSeed: String, xSeed: String): String =
        answer { identityJson(MobileCrypto.keys(edSeed, xSeed)) }

    // ---- Member chain: records {seq, op, device, ed_hex, x_hex, name, role, by, prev, sig}. ----

    /** Replays signed records: seq counts from 0, prev is the hash of the record before, each is signed by a member. */
    fun replay(records: JsonArray): JsonObject {
        require(records.isNotEmpty()) { "empty member chain" }
        val members = linkedMapOf<String, JsonObject>()
        var head = ""
        records.forEachIndexed { i, element ->
            val record = element.jsonObject
            require(record["seq"]?.jsonPrimitive?.longOrNull == i.toLong() && record.str("prev") == head) { "member chain broken at $i" }
            require((i == 0) == (record.str("op") == "genesis")) { "member chain must start with genesis" }
            val signerEd = if (i == 0) record.need("ed_hex") else members[record.str("by")]?.str("ed_hex") ?: throw IllegalArgumentException("record $i signed by a non-member")
            require(MobileCrypto.verifySigned(record, MobileCrypto.unhex(signerEd))) { "bad signature on record $i" }
            val device = record.need("device")
            if (record.str("op") == "remove") {
                members.remove(device)
            } else {
                // Other ops add the device or update the fields they carry.
                val fields = (members[device] ?: JsonObject(emptyMap())).toMutableMap()
                for (key in listOf("device", "ed_hex", "x_hex", "name", "role")) record.str(key).takeIf { it.isNotEmpty() }?.let { fields[key] = JsonPrimitive(it) }
                members[device] = JsonObject(fields)
            }
            head = MobileCrypto.hex(MobileCrypto.sha256(record.toString().encodeToByteArray()))
        }
        return buildJsonObject {
            put("home_id", MobileCrypto.hex(MobileCrypto.sha256(records[0].toString().encodeToByteArray())).take(32))
            put("head", head)
            put("next_seq", records.size)
            put("members", JsonArray(members.values.toList()))
            put("records", records)
        }
    }

    private fun memberRecord(keys: MobileCrypto.Keys, seq: Int, prev: String, op: String, device: String, edHex: String, xHex: String, name: String, role: String) =
        MobileCrypto.signed(keys, buildJsonObject {
            put("seq", seq); put("op", op); put("device", device); put("ed_hex", edHex); put("x_hex", xHex)
            put("name", name); put("role", role); put("by", keys.deviceId); put("prev", prev)
        })

    @JvmStatic fun nativeSignGenesis(edSeed: String, xSeed: String, deviceName: String, role: String): String = answer {
        val keys = MobileCrypto.keys(edSeed, xSeed)
        val genesis = memberRecord(keys, 0, "", "genesis", keys.deviceId, MobileCrypto.hex(keys.edPub), MobileCrypto.hex(keys.xPub), deviceName, role)
        replay(JsonArray(listOf(genesis)))
    }

    @JvmStatic fun nativeSignMemberOp(edSeed: String, xSeed: String, recordsJson: String, op: String, targetDevice: String, targetEdHex: String, targetXHex: String, name: String, role: String): String = answer {
        val keys = MobileCrypto.keys(edSeed, xSeed)
        val records = MobileCrypto.json.parseToJsonElement(recordsJson).jsonArray
        val chain = replay(records)
        val record = memberRecord(keys, records.size, chain.str("head"), op, targetDevice, targetEdHex, targetXHex, name, role)
        replay(JsonArray(records + record))
    }

    @JvmStatic fun nativeReplayChain(recordsJson: String): String =
        answer { replay(MobileCrypto.json.parseToJsonElement(recordsJson).jsonArray) }

    // ---- Signed frames ----

    @JvmStatic fun nativeSignJudgment(edSeed: String, xSeed: String, homeId: String, machineId: String, kind: String, payloadJson: String, proposalId: String, verdict: String, reason: String, ruleId: String): String = answer {
        val keys = MobileCrypto.keys(edSeed, xSeed)
        MobileCrypto.signed(keys, buildJsonObject {
            put("t", "judgment"); put("home_id", homeId); put("machine_id", machineId); put("kind", kind)
            if (payloadJson.isNotEmpty()) put("payload", MobileCrypto.json.parseToJsonElement(payloadJson))
            for ((key, value) in listOf("proposal_id" to proposalId, "verdict" to verdict, "reason" to reason, "rule_id" to ruleId)) {
                if (value.isNotEmpty()) put(key, value)
            }
            put("by", keys.deviceId); put("ts", System.currentTimeMillis())
        })
    }

    @JvmStatic fun nativeBuildAskFrame(askId: String, verb: String, bodyJson: String): String = answer {
        JsonPrimitive(buildJsonObject {
            put("t", "ask"); put("id", askId); put("verb", verb); put("body", obj(bodyJson))
        }.toString())
    }

    @JvmStatic fun nativeSignWriteFrame(edSeed: String, xSeed: String, homeId: String, toDaemonId: String, verb: String, writeId: String, bodyJson: String): String = answer {
        val keys = MobileCrypto.keys(edSeed, xSeed)
        JsonPrimitive(MobileCrypto.signed(keys, buildJsonObject {
            put("t", "write"); put("id", writeId); put("verb", verb); put("home_id", homeId)
            put("to", toDaemonId); put("from", keys.deviceId); put("ts", System.currentTimeMillis()); put("body", obj(bodyJson))
        }).toString())
    }

    /** Hello to the relay or daemon: the device's keys and the server nonce, signed; a LAN hello adds a client nonce. */
    @JvmStatic fun nativeBuildHello(edSeed: String, xSeed: String, serverNonce: String, peersJson: String, includeClientNonce: Boolean): String = answer {
        val keys = MobileCrypto.keys(edSeed, xSeed)
        val clientNonce = if (includeClientNonce) MobileCrypto.b64(MobileCrypto.random(16)) else null
        val wire = MobileCrypto.signed(keys, buildJsonObject {
            put("t", "hello"); put("device", keys.deviceId); put("ed", MobileCrypto.b64(keys.edPub)); put("x", MobileCrypto.b64(keys.xPub))
            put("peers", MobileCrypto.json.parseToJsonElement(peersJson).jsonArray); put("nonce", serverNonce)
            clientNonce?.let { put("client_nonce", it) }
        })
        buildJsonObject { put("wire_json", wire.toString()); clientNonce?.let { put("client_nonce", it) } }
    }

    /** What a daemon signs in its LAN welcome to prove it holds its key. */
    fun welcomeMessage(daemonId: String, clientNonce: String, deviceId: String) = MobileCrypto.framed("welcome", daemonId, clientNonce, deviceId)

    @JvmStatic fun nativeVerifyEntryWelcome(daemonId: String, daemonEdPub: String, clientNonce: String, myDeviceId: String, proofSigB64: String): Boolean =
        runCatching { MobileCrypto.verify(MobileCrypto.unb64(daemonEdPub), welcomeMessage(daemonId, clientNonce, myDeviceId), proofSigB64) }.getOrDefault(false)

    @JvmStatic fun nativePdsAuthHeader(edSeed: String, xSeed: String, method: String, target: String, timestampMs: Long, body: ByteArray): String = answer {
        val keys = MobileCrypto.keys(edSeed, xSeed)
        val message = MobileCrypto.framed("pds", method, target, timestampMs.toString(), MobileCrypto.hex(MobileCrypto.sha256(body)))
        JsonPrimitive("Belnenix device=${keys.deviceId}, ed=${MobileCrypto.b64(keys.edPub)}, ts=$timestampMs, sig=${keys.sign(message)}")
    }

    // ---- Sessions, envelopes and lockcards ----

    @JvmStatic fun nativeDeriveSessionKey(xSeed: String, myId: String, peerId: String, peerXPub: String): String =
        answer { JsonPrimitive(MobileCrypto.b64(MobileCrypto.sessionKey(MobileCrypto.seed(xSeed), myId, peerId, MobileCrypto.unb64(peerXPub)))) }

    @JvmStatic fun nativeSealFrame(sessionKey: String, seqStart: Long, fromId: String, toId: String, frameJson: String, compressZ: Boolean): String = answer {
        val envelope = MobileCrypto.sealEnvelope(MobileCrypto.unb64(sessionKey), seqStart, fromId, toId, obj(frameJson), compressZ)
        buildJsonObject { put("envelopes", buildJsonArray { add(envelope) }); put("next_seq", seqStart + 1) }
    }

    @JvmStatic fun nativeSealPairKnock(edSeed: String, xSeed: String, daemonId: String, daemonXPub: String, code: String, deviceName: String, role: String, seq: Long): String = answer {
        val keys = MobileCrypto.keys(edSeed, xSeed)
        val key = MobileCrypto.sessionKey(keys.xSeed, keys.deviceId, daemonId, MobileCrypto.unb64(daemonXPub))
        val knock = MobileCrypto.signed(keys, buildJsonObject {
            put("t", "pair_knock"); put("code", code); put("name", deviceName); put("role", role)
            put("device", keys.deviceId); put("ed", MobileCrypto.b64(keys.edPub)); put("x", MobileCrypto.b64(keys.xPub))
        })
        // pk carries the phone's X25519 key, so the daemon can derive the same session key.
        JsonObject(MobileCrypto.sealEnvelope(key, seq, keys.deviceId, daemonId, knock, true) + ("pk" to JsonPrimitive(MobileCrypto.b64(keys.xPub))))
    }

    @JvmStatic fun nativeCreateCodec(): Long = nextCodec.getAndIncrement().also { codecs.add(it) }

    @JvmStatic fun nativeDestroyCodec(handle: Long) {
        codecs.remove(handle)
    }

    @JvmStatic fun nativeOpenEnvelope(handle: Long, sessionKey: String, myId: String, envelopeJson: String): String = answer {
        require(handle in codecs) { "codec is closed" }
        val envelope = obj(envelopeJson)
        val to = envelope.str("to")
        if (to.isNotEmpty() && to != myId) return@answer buildJsonObject { put("status", "ignored"); put("reason", "not_for_me") }
        val (version, frame) = MobileCrypto.openEnvelope(MobileCrypto.unb64(sessionKey), envelope)
        if (frame == null) {
            buildJsonObject { put("status", "version_mismatch"); put("theirs", version) }
        } else {
            buildJsonObject { put("status", "frame"); put("frame", frame) }
        }
    }

    @JvmStatic fun nativeSealLockcard(lockcardKey: String, plainJson: String): String =
        answer { JsonPrimitive(MobileCrypto.b64(MobileCrypto.seal(MobileCrypto.unb64(lockcardKey), MobileCrypto.deflate(plainJson.encodeToByteArray()), LOCKCARD))) }

    @JvmStatic fun nativeOpenLockcard(lockcardKey: String, sealedZ: String): String =
        answer { JsonPrimitive(MobileCrypto.inflate(MobileCrypto.open(MobileCrypto.unb64(lockcardKey), MobileCrypto.unb64(sealedZ), LOCKCARD)).decodeToString()) }

    private val LOCKCARD = "lockcard".encodeToByteArray()

    // ---- Hashes and presence ----

    @JvmStatic fun nativeRequestHash(cardId: String, toolName: String, subject: String, cwd: String, inputJson: String): String = answer {
        val input = MobileCrypto.json.parseToJsonElement(inputJson).toString()
        JsonPrimitive(MobileCrypto.hex(MobileCrypto.sha256(MobileCrypto.framed("request", cardId, toolName, subject, cwd, input))))
    }

    @JvmStatic fun nativeVerifyBlockSha256(expectedHex: String, rawBytes: ByteArray): Boolean =
        MobileCrypto.hex(MobileCrypto.sha256(rawBytes)).equals(expectedHex, ignoreCase = true)

    @JvmStatic fun nativePresenceMessage(homeId: String, deviceId: String, cardId: String, hash: String, expiresAt: String, button: String): ByteArray =
        MobileCrypto.framed("presence", homeId, deviceId, cardId, hash, expiresAt, button)

    @JvmStatic fun nativeDerEcdsaToRawP256B64(derSig: ByteArray, message: ByteArray, facePubHex: String): String =
        answer { JsonPrimitive(MobileCrypto.b64(MobileCrypto.derToRawP256(derSig, message, MobileCrypto.unhex(facePubHex)))) }

    // ---- Pair links: belnenix://pair?p=&relay=&daemon=&ed=&x=&code=&exp=&name=[&home=&home_name=&by=] ----

    /** Builds a pair link in the format nativeParsePairUrl reads; ed and x are base64 keys, exp epoch seconds. */
    fun pairUrl(relay: String, daemonId: String, edB64: String, xB64: String, code: String, expiresAt: Long, name: String, homeId: String? = null, homeName: String? = null, by: String? = null): String {
        val fields = listOf("p" to PROTOCOL.toString(), "relay" to relay, "daemon" to daemonId, "ed" to edB64, "x" to xB64, "code" to code,
            "exp" to expiresAt.toString(), "name" to name, "home" to homeId, "home_name" to homeName, "by" to by)
        return "belnenix://pair?" + fields.filter { it.second != null }.joinToString("&") { (k, v) -> k + "=" + java.net.URLEncoder.encode(v, "UTF-8") }
    }

    @JvmStatic fun nativeParsePairUrl(url: String): String = answer {
        val uri = URI(url.trim())
        require(uri.scheme == "belnenix" && uri.host == "pair") { "not a pair link" }
        val query = uri.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        fun need(key: String) = query[key]?.ifEmpty { null } ?: throw IllegalArgumentException("pair link lacks $key")
        val p = query["p"]?.toLongOrNull()
        val expiresAt = need("exp").toLongOrNull() ?: throw IllegalArgumentException("pair link expiry is not a number")
        val ed = MobileCrypto.unb64(need("ed"))
        val x = MobileCrypto.unb64(need("x"))
        require(ed.size == 32 && x.size == 32) { "pair link keys are malformed" }
        require(MobileCrypto.deviceIdOf(ed) == need("daemon")) { "pair link id does not match its key" }
        buildJsonObject {
            p?.let { put("p", it) }
            // The app refuses an expired link or another protocol version by these flags.
            put("speaks_our_version", p == null || p == PROTOCOL); put("expired", expiresAt <= System.currentTimeMillis() / 1000)
            put("relay", need("relay")); put("daemon_id", need("daemon"))
            put("daemon_ed_b64", MobileCrypto.b64(ed)); put("daemon_x_b64", MobileCrypto.b64(x))
            put("daemon_ed_hex", MobileCrypto.hex(ed)); put("daemon_x_hex", MobileCrypto.hex(x))
            put("code", need("code")); put("expires_at", expiresAt); put("name", need("name"))
            query["home"]?.let { put("home_id", it) }
            query["home_name"]?.let { put("home_name", it) }
            query["by"]?.let { put("by", it) }
        }
    }

    // ---- Models and the offline turn ----

    /** A selection is valid when its model is in the catalogue, each param value is listed, and it matches a variant if there are any. */
    @JvmStatic fun nativeValidateModel(catalogJson: String, selectionJson: String): String = answer {
        val selection = obj(selectionJson)
        val model = selection.need("model")
        val entry = obj(catalogJson)["models"]?.jsonArray?.map { it.jsonObject }?.firstOrNull { it.str("id") == model }
            ?: throw IllegalArgumentException("model $model is not in the catalogue")
        val params = selection["params"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }.orEmpty()
        val defs = entry["params"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        for ((id, value) in params) {
            val def = defs.firstOrNull { it.str("id") == id } ?: throw IllegalArgumentException("model $model has no param $id")
            require(def["values"]?.jsonArray.orEmpty().any { it.jsonObject.str("value") == value }) { "param $id has no value $value" }
        }
        val variants = entry["variants"]?.jsonArray.orEmpty()
        require(variants.isEmpty() || variants.any { v -> v.jsonObject["params"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content }.orEmpty() == params }) {
            "no variant of $model has these params"
        }
        buildJsonObject { put("model", model); put("params", JsonObject(params.mapValues { JsonPrimitive(it.value) })) }
    }

    @JvmStatic fun nativeRunOfflineTurn(sourceJson: String, systemPrompt: String, historyJson: String, userPrompt: String, parentTurnId: String, nodeId: String): String =
        answer { OfflineTurn.run(obj(sourceJson), systemPrompt, MobileCrypto.json.parseToJsonElement(historyJson).jsonArray, userPrompt, parentTurnId, nodeId) }
}
