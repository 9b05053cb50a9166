// Stand-in for the native library belnenix_mobile: the JDK crypto behind BelnenixMobile (seeded
// Ed25519/X25519 keys, signatures, key agreement, ChaCha20-Poly1305 sealing). The daemon stand-in
// uses the same functions for its side.
package ai.belnenix.stubs.nativelib

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.NamedParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()
internal fun JsonObject.need(key: String) = str(key).ifEmpty { throw IllegalArgumentException("missing $key") }

object MobileCrypto {
    val json = Json { ignoreUnknownKeys = true }
    private val rng = SecureRandom()

    fun random(size: Int) = ByteArray(size).also { rng.nextBytes(it) }
    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text.trim().replace('-', '+').replace('_', '/'))
    fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    fun unhex(text: String): ByteArray {
        require(text.length % 2 == 0) { "odd hex length" }
        return ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    /** Length-prefixed parts, so two different lists never give the same bytes. */
    fun framed(vararg parts: String): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { data -> parts.forEach { val b = it.encodeToByteArray(); data.writeInt(b.size); data.write(b) } }
        return out.toByteArray()
    }

    fun deflate(bytes: ByteArray): ByteArray = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()
    fun inflate(bytes: ByteArray): ByteArray = InflaterInputStream(bytes.inputStream()).use { it.readBytes() }

    // ---- Keys ----

    fun seed(b64: String): ByteArray = unb64(b64).also { require(it.size == 32) { "seed must be 32 bytes" } }
    fun keys(edSeedB64: String, xSeedB64: String) = Keys(seed(edSeedB64), seed(xSeedB64))

    /** A device's Ed25519 signing pair and X25519 agreement pair, each made from its 32-byte seed. */
    class Keys(val edSeed: ByteArray, val xSeed: ByteArray) {
        private val ed = seeded("Ed25519", edSeed)
        val edPub = raw(ed.public)
        val xPub = raw(seeded("X25519", xSeed).public)
        val deviceId = deviceIdOf(edPub)
        val fingerprint = fingerprintOf(edPub, xPub)

        fun sign(message: ByteArray): String =
            b64(Signature.getInstance("Ed25519", "SunEC").run { initSign(ed.private); update(message); sign() })
    }

    /** What both sides show while a phone waits to pair: a short hash of its two public keys. */
    fun fingerprintOf(edPub: ByteArray, xPub: ByteArray) = hex(sha256(edPub + xPub)).take(16).uppercase().chunked(4).joinToString("-")

    /** A device or daemon id is derived from its Ed25519 public key. */
    fun deviceIdOf(edPub: ByteArray) = "d" + hex(sha256(edPub)).take(16)

    private fun seeded(algorithm: String, seed: ByteArray): KeyPair = KeyPairGenerator.getInstance(algorithm, "SunEC").run {
        // The generator takes the private key bytes from its random source: here the seed itself.
        initialize(NamedParameterSpec(algorithm), object : SecureRandom() {
            override fun nextBytes(bytes: ByteArray) { seed.copyInto(bytes) }
        })
        generateKeyPair()
    }

    // X.509 headers of a raw 32-byte Ed25519 / X25519 public key.
    private val ED_HEADER = unhex("302a300506032b6570032100")
    private val X_HEADER = unhex("302a300506032b656e032100")
    private fun raw(key: PublicKey) = key.encoded.copyOfRange(12, 44)
    private fun publicKey(algorithm: String, raw: ByteArray): PublicKey {
        require(raw.size == 32) { "$algorithm key must be 32 bytes" }
        val header = if (algorithm == "Ed25519") ED_HEADER else X_HEADER
        return KeyFactory.getInstance(algorithm, "SunEC").generatePublic(X509EncodedKeySpec(header + raw))
    }

    // ---- Signatures: a signed object is its JSON fields plus "sig", an Ed25519 signature of the JSON without "sig". ----

    fun verify(edPub: ByteArray, message: ByteArray, sigB64: String): Boolean = runCatching {
        Signature.getInstance("Ed25519", "SunEC").run { initVerify(publicKey("Ed25519", edPub)); update(message); verify(unb64(sigB64)) }
    }.getOrDefault(false)

    fun signed(keys: Keys, body: JsonObject) = JsonObject(body + ("sig" to JsonPrimitive(keys.sign(body.toString().encodeToByteArray()))))

    fun verifySigned(signed: JsonObject, edPub: ByteArray) =
        verify(edPub, JsonObject(signed - "sig").toString().encodeToByteArray(), signed.str("sig"))

    // ---- Key agreement and sealing ----

    /** X25519 of my seed and the peer's key, bound to both ids in sorted order, so both sides get the same key. */
    fun sessionKey(xSeed: ByteArray, myId: String, peerId: String, peerXPub: ByteArray): ByteArray {
        val agreement = KeyAgreement.getInstance("X25519", "SunEC")
        agreement.init(seeded("X25519", xSeed).private)
        agreement.doPhase(publicKey("X25519", peerXPub), true)
        val (first, second) = listOf(myId, peerId).sorted()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(agreement.generateSecret(), "HmacSHA256"))
        return mac.doFinal(framed("belnenix-session", first, second))
    }

    /** ChaCha20-Poly1305: a fresh 12-byte nonce, then the ciphertext with its tag. */
    fun seal(key: ByteArray, plain: ByteArray, aad: ByteArray): ByteArray {
        val nonce = random(12)
        val cipher = Cipher.getInstance("ChaCha20-Poly1305", "SunJCE")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
        cipher.updateAAD(aad)
        return nonce + cipher.doFinal(plain)
    }

    fun open(key: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray = try {
        require(sealed.size >= 28) { "sealed data too short" }
        val cipher = Cipher.getInstance("ChaCha20-Poly1305", "SunJCE")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(sealed.copyOfRange(0, 12)))
        cipher.updateAAD(aad)
        cipher.doFinal(sealed, 12, sealed.size - 12)
    } catch (e: GeneralSecurityException) {
        throw IllegalArgumentException("does not open: wrong key or altered data")
    }

    /** A wire envelope; its plaintext is the protocol version, a flags byte (1 = deflated) and the frame JSON. */
    fun sealEnvelope(key: ByteArray, seq: Long, from: String, to: String, frame: JsonObject, compress: Boolean): JsonObject {
        val body = frame.toString().encodeToByteArray()
        val plain = byteArrayOf(BelnenixMobile.PROTOCOL.toByte(), if (compress) 1 else 0) + if (compress) deflate(body) else body
        val sealed = seal(key, plain, framed(to, seq.toString()))
        return buildJsonObject {
            put("t", "frame"); put("to", to); put("from", from); put("seq", seq)
            put("nonce", b64(sealed.copyOfRange(0, 12))); put("ct", b64(sealed.copyOfRange(12, sealed.size)))
        }
    }

    /** The sender's protocol version, and the frame when it is ours. */
    fun openEnvelope(key: ByteArray, envelope: JsonObject): Pair<Long, JsonObject?> {
        val seq = envelope["seq"]?.jsonPrimitive?.longOrNull ?: throw IllegalArgumentException("envelope lacks seq")
        val plain = open(key, unb64(envelope.need("nonce")) + unb64(envelope.need("ct")), framed(envelope.str("to"), seq.toString()))
        require(plain.size >= 2) { "envelope is empty" }
        val version = plain[0].toLong()
        if (version != BelnenixMobile.PROTOCOL) return version to null
        val body = plain.copyOfRange(2, plain.size).let { if (plain[1].toInt() and 1 != 0) inflate(it) else it }
        return version to json.parseToJsonElement(body.decodeToString()).jsonObject
    }

    // ---- P-256 ----

    /** Checks a DER ECDSA signature with the SEC1 face key, then gives r and s as 32 bytes each. */
    fun derToRawP256(der: ByteArray, message: ByteArray, sec1: ByteArray): ByteArray {
        require(sec1.size == 65 && sec1[0] == 4.toByte()) { "face key is not an uncompressed P-256 point" }
        val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
        val point = ECPoint(BigInteger(1, sec1.copyOfRange(1, 33)), BigInteger(1, sec1.copyOfRange(33, 65)))
        val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
        val ok = Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(message); verify(der) }
        require(ok) { "signature does not match the face key" }
        // SEQUENCE { INTEGER r, INTEGER s }: each integer as 32 big-endian bytes.
        var at = 2
        val out = ByteArrayOutputStream()
        repeat(2) {
            val length = der[at + 1].toInt()
            val value = der.copyOfRange(at + 2, at + 2 + length).dropWhile { it == 0.toByte() }.toByteArray()
            out.write(ByteArray(32 - value.size) + value)
            at += 2 + length
        }
        return out.toByteArray()
    }
}
