package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.NativeIdentity
import ai.belnenix.core.nativebridge.localizedText
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.math.ceil

class AccountManager {
    companion object {
        // Finds a redeem code ("RVX" plus 2-5 groups of 3-8 characters) embedded in free text
        private val CODE_EMBED_RE =
            Regex("(?i)\\bRVX[\\s\\-]{0,3}[A-Z0-9]{3,8}(?:[\\s\\-]{1,3}[A-Z0-9]{3,8}){1,4}\\b")

        fun extractRedeemCode(raw: String): String? {
            var body = raw.trim()
            if (body.isEmpty()) return null
            val m = CODE_EMBED_RE.find(body)
            // Without a match, the whole trimmed text is validated as the code.
            if (m != null) body = m.value

            body = body.uppercase().replace(" ", "").replace("-", "")
            if (!body.startsWith("RVX")) return null
            // After stripping, only "RVX" plus 8 to 24 letters or digits is accepted.
            if (body.length < 11 || body.length >= 28) return null
            if (!body.all { it in 'A'..'Z' || it in '0'..'9' }) return null
            return body
        }

        fun formatRedeemCode(raw: String): String {
            val x = extractRedeemCode(raw) ?: return raw.uppercase().take(27)
            val rest = x.removePrefix("RVX")
            // Regroups into fours whatever the input grouping, e.g. "RVXABCD1234EF" becomes
            // "RVX-ABCD-1234-EF".
            val parts = rest.chunked(4)
            return "RVX-" + parts.joinToString("-")
        }

        fun formatBytes(bytes: Long): String {
            val gb = 1_073_741_824.0
            val mb = 1_048_576.0
            val b = bytes.coerceAtLeast(0L).toDouble()
            return when {
                b >= gb -> {
                    val v = b / gb
                    if (v >= 10 || v % 1.0 == 0.0) String.format("%.0f GB", v)
                    else String.format("%.1f GB", v)
                }

                b >= mb -> {
                    val v = b / mb
                    if (v >= 10) String.format("%.0f MB", v) else String.format("%.1f MB", v)
                }

                // Only exactly zero shows "0 MB"; any smaller positive size shows at least "1 KB".
                bytes == 0L -> "0 MB"
                else -> String.format("%.0f KB", (b / 1024.0).coerceAtLeast(1.0))
            }
        }

        fun normalizePlan(raw: String): String {
            // Any unrecognised plan is treated as free.
            return when (raw.trim().lowercase()) {
                "pro" -> "pro"
                "max" -> "max"
                else -> "free"
            }
        }

        fun planTitle(raw: String): String {
            return when (normalizePlan(raw)) {
                "pro" -> "Pro"
                "max" -> "Max"
                else -> "Free"
            }
        }

        fun formatReset(resetMs: Long?): String {
            if (resetMs == null || resetMs <= 0) {
                return localizedText("Resets monthly", "\u6309\u6708\u91cd\u7f6e")
            }
            // Rounds up, so 1.2 days left shows as 2; past or far resets fall through to a
            // month-day date.
            val days = ceil((resetMs - System.currentTimeMillis()) / 86_400_000.0).toInt()
            if (days in 1..31) {
                return localizedText("Resets in $days days", "\u8ddd\u91cd\u7f6e $days \u5929")
            }
            val d = Instant.ofEpochMilli(resetMs).atZone(ZoneId.systemDefault()).toLocalDate()
            val s = String.format("%02d-%02d", d.monthValue, d.dayOfMonth)
            return localizedText("Resets $s", "$s \u91cd\u7f6e")
        }

        fun formatExpiry(expMs: Long?, lifetime: Boolean): String {
            if (lifetime) return localizedText("Long-term access", "\u957f\u671f\u6709\u6548")
            if (expMs == null || expMs <= 0) {
                return localizedText("Long-term access", "\u957f\u671f\u6709\u6548")
            }
            // Expiries more than about 20 years away are shown as long-term.
            if (expMs - System.currentTimeMillis() > 20L * 365L * 86_400_000L) {
                return localizedText("Long-term access", "\u957f\u671f\u6709\u6548")
            }
            val d = Instant.ofEpochMilli(expMs).atZone(ZoneId.systemDefault()).toLocalDate()
            return localizedText(
                "Expires ${d.format(DateTimeFormatter.ISO_LOCAL_DATE)}",
                "${d.format(DateTimeFormatter.ISO_LOCAL_DATE)} \u5230\u671f",
            )
        }

        // PKCS#8 DER header that wraps a raw 32-byte Ed25519 seed
        private val ED25519_PKCS8_PREFIX = byteArrayOf(
            0x30, 0x2e, 0x02, 0x01, 0x00, 0x30, 0x05, 0x06, 0x03,
            0x2b, 0x65, 0x70, 0x04, 0x22, 0x04, 0x20
        )

        /** Sign ด้วย Ed25519 รับ seed 32-bytes (RAW base64url) คืน signature(base64url-nopad) */
        internal fun signEd25519B64Url(edSeedB64: String, message: ByteArray): String? {
            return try {
                val seed = Base64.getUrlDecoder().decode(edSeedB64)
                // Any seed that does not decode to exactly 32 bytes is refused.
                if (seed.size != 32) return null
                // 16-byte header plus 32-byte seed gives the 48-byte PKCS#8 form that KeyFactory
                // accepts for Ed25519.
                val pkcs8 = ED25519_PKCS8_PREFIX + seed
                val keyFactory = KeyFactory.getInstance("Ed25519")
                val priv = keyFactory.generatePrivate(PKCS8EncodedKeySpec(pkcs8))
                val sig = Signature.getInstance("Ed25519")
                sig.initSign(priv)
                sig.update(message)
                Base64.getUrlEncoder().withoutPadding().encodeToString(sig.sign())
            } catch (_: Throwable) {
                null
            }
        }

        // LP-encode (length-prefix 4-byte BE)
        private fun _lp(s: String): ByteArray {
            val b = s.toByteArray(Charsets.UTF_8)
            // The prefix counts UTF-8 bytes, not characters, as a 4-byte big-endian int.
            val out = ByteBuffer.allocate(4 + b.size).putInt(b.size).put(b).array()
            return out
        }

        /**
         * สร้าง `Belnenix <deviceId>.<ts>.<sig>` สำหรับ user-PDS sync โดยใช้ Ed25519 seed ของเครื่อง ([ident]).
         * `pathAndQuery` ต้องเป็น path+query อย่างเดียว (ไม่รวม scheme/host).
         */
        internal fun signPdsHeader(
            ident: NativeIdentity,
            method: String,
            pathAndQuery: String,
            body: ByteArray,
            nowMs: Long
        ): String? {
            val ts = nowMs
            // ByteBuffer writes big-endian by default, so the timestamp bytes are most significant
            // first.
            val buf = ByteBuffer.allocate(8).putLong(ts).array()
            val bodyHash = MessageDigest.getInstance("SHA-256").digest(body)
            val dst = "belnenix-pds-v1"
            // The message is the domain tag, then method and path each length-prefixed so their
            // boundaries stay unambiguous, then the 8-byte timestamp and the 32-byte SHA-256 of
            // the body; the verifier must rebuild exactly this byte order.
            val msg = dst.toByteArray(Charsets.UTF_8) + _lp(method) + _lp(pathAndQuery) +
                buf + bodyHash
            val sig = signEd25519B64Url(ident.edSeedB64, msg) ?: return null
            return "Belnenix ${ident.deviceId}.$ts.$sig"
        }
    }
}
