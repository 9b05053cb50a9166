/*
 * Manages one P-256 signing key in Android Keystore under a fixed alias and uses it to sign
 * presence messages after the user authenticates. ensureKey loads the key, deletes and recreates
 * it if it has been permanently invalidated, and otherwise generates it, trying StrongBox first
 * and then TEE; when a strong biometric or device credential is available, the key requires
 * authentication for every use. signPresenceWithBiometric first checks canAuthenticate and calls
 * ensureKey, then initializes a SHA256withECDSA Signature and shows a BiometricPrompt bound to it.
 * On success it signs the message and passes the DER signature, message and hex public key to the
 * native bridge for conversion.
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.core.nativebridge.localizedText

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 对外提供 [FaceKeyInfo]、[StrongBoxFaceKey.ensureKey]、[signPresenceWithBiometric]。
 * StrongBox 生成失败时自动降级 TEE Keystore。
 * 无可用的生物识别 / 锁屏认证时签名返回 failure。
 */
object StrongBoxFaceKey {
    private const val KEYSTORE = "AndroidKeyStore"

    /** Keystore 中 presence 签名密钥的别名。 */
    private const val ALIAS = "belnenix_presence_p256_v1"

    /**
     * publicKeyHex is 130 hex characters: the byte 04 followed by the 32-byte X and 32-byte Y
     * coordinates, as built by encodeUncompressedSec1Hex.
     */
    data class FaceKeyInfo(
        val publicKeyHex: String,
        /** true = 设备声明支持 StrongBox；false = 使用 TEE Keystore。 */
        val strongBoxBacked: Boolean,
    )

    /**
     * Returns true if either a strong biometric or a device credential can be used. The result
     * gates signing and also decides whether a newly generated key needs user authentication.
     */
    fun canAuthenticate(context: Context): Boolean {
        val bm = BiometricManager.from(context)
        return bm.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL,
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Synchronized so that the check, delete and generate steps for the shared alias cannot
     * interleave across threads and create two keys one after another.
     */
    @Synchronized
    fun ensureKey(context: Context): Result<FaceKeyInfo> =
        runCatching {
            // AndroidKeyStore must be loaded, here with a null parameter, before entries can be
            // read.
            val ks = KeyStore.getInstance(KEYSTORE)
            ks.load(null)
            var existing = ks.getCertificate(ALIAS)
            // A new biometric or a removed screen lock invalidates an auth-bound key for good, and
            // it could never sign again: it is deleted and made anew below.
            if (existing != null && runCatching {
                    Signature.getInstance("SHA256withECDSA").initSign(ks.getKey(ALIAS, null) as PrivateKey)
                }.exceptionOrNull() is KeyPermanentlyInvalidatedException
            ) {
                ks.deleteEntry(ALIAS)
                existing = null
            }
            if (existing != null) {
                val pub = existing.publicKey as ECPublicKey
                val hasSb = context.packageManager.hasSystemFeature("android.hardware.strongbox_keystore")
                // For a key that already exists, the flag comes from the device feature only and
                // is not read back from the key itself.
                FaceKeyInfo(encodeUncompressedSec1Hex(pub), hasSb)
            } else {
                val useStrongBox = context.packageManager.hasSystemFeature("android.hardware.strongbox_keystore")
                val enrolled = canAuthenticate(context)
                // StrongBox 优先，失败时回退 TEE；可认证时两种路径都要求用户认证。
                val pub =
                    if (useStrongBox) {
                        // If StrongBox generation throws, the same alias is generated again in TEE
                        // with the same authentication setting, and any error from that second
                        // attempt ends up in the Result.
                        runCatching { generateEcKeyPair(strongBox = true, useBiometric = enrolled) }
                            .getOrElse { generateEcKeyPair(strongBox = false, useBiometric = enrolled) }
                    } else {
                        generateEcKeyPair(strongBox = false, useBiometric = enrolled)
                    }
                FaceKeyInfo(encodeUncompressedSec1Hex(pub), strongBoxBacked = useStrongBox)
            }
        }

    @Suppress("DEPRECATION")
    private fun generateEcKeyPair(
        strongBox: Boolean,
        useBiometric: Boolean,
    ): ECPublicKey {
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        val builder =
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(useBiometric)
        // Authentication is set up only when it was possible at creation time. A key made without
        // it can still sign later even without a prompt.
        if (useBiometric) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setUserAuthenticationParameters(
                    0, // 0 = 每次签名都必须重新认证
                    KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
                )
            } else {
                // On API levels below R, a validity of -1 means each use of the key must be
                // authenticated.
                builder.setUserAuthenticationValidityDurationSeconds(-1)
            }
        }
        if (strongBox) {
            builder.setIsStrongBoxBacked(true)
        }
        kpg.initialize(builder.build())
        return kpg.generateKeyPair().public as ECPublicKey
    }

    /**
     * Example: X and Y each become 32 bytes, so the output is 1 + 32 + 32 = 65 bytes, which is a
     * 130-character hex string starting with "04".
     */
    fun encodeUncompressedSec1Hex(pub: ECPublicKey): String {
        val x = fixed32Bytes(pub.w.affineX)
        val y = fixed32Bytes(pub.w.affineY)
        val out = ByteArray(65)
        out[0] = 0x04
        System.arraycopy(x, 0, out, 1, 32)
        System.arraycopy(y, 0, out, 33, 32)
        return out.joinToString("") { "%02x".format(it) }
    }

    /**
     * BigInteger.toByteArray is two's complement. A coordinate with its top bit set gives 33 bytes
     * with a leading 00, and the last 32 are kept. A 31-byte value is left-padded with one zero
     * byte.
     */
    private fun fixed32Bytes(n: BigInteger): ByteArray {
        val b = n.toByteArray()
        if (b.size == 32) return b
        val out = ByteArray(32)
        if (b.size > 32) {
            System.arraycopy(b, b.size - 32, out, 0, 32)
        } else {
            System.arraycopy(b, 0, out, 32 - b.size, b.size)
        }
        return out
    }

    @Suppress("DEPRECATION")
    suspend fun signPresenceWithBiometric(
        activity: FragmentActivity,
        promptTitle: String,
        promptSubtitle: String,
        presenceMessage: ByteArray,
    ): Result<String> {
        if (!canAuthenticate(activity)) {
            return Result.failure(
                IllegalStateException(
                    localizedText(
                        "Set up a fingerprint, face unlock or passcode before approving a high-risk action.",
                        "请先在系统设置中开启指纹、面容或锁屏密码后再放行高风险操作",
                    ),
                ),
            )
        }
        // If creating or loading the key fails, that error is returned before any prompt is shown.
        val keyInfo = ensureKey(activity).getOrElse { return Result.failure(it) }
        val signature =
            runCatching {
                val ks = KeyStore.getInstance(KEYSTORE)
                ks.load(null)
                val privateKey = ks.getKey(ALIAS, null) as PrivateKey
                // The Signature must be initialized before the prompt, because
                // BiometricPrompt.CryptoObject wraps this initialized instance so the keystore can
                // unlock it for one operation.
                Signature.getInstance("SHA256withECDSA").apply { initSign(privateKey) }
            }.getOrElse { return Result.failure(it) }

        // The continuation is resumed only on success or error, and the isActive checks stop a
        // resume after cancellation. A failed biometric attempt does not resume it, so the prompt
        // stays open.
        return suspendCancellableCoroutine { cont ->
            val executor = ContextCompat.getMainExecutor(activity)
            val prompt =
                BiometricPrompt(
                    activity,
                    executor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            if (!cont.isActive) return
                            // Uses the signature returned in the authentication result, or the one
                            // captured above if the result carries none. Errors from update, sign
                            // or conversion are returned as a failed Result.
                            val sig = result.cryptoObject?.signature ?: signature
                            val out =
                                runCatching {
                                    sig.update(presenceMessage)
                                    val der = sig.sign()
                                    BelnenixCryptoBridge.convertStrongBoxDerSignature(
                                        der,
                                        presenceMessage,
                                        keyInfo.publicKeyHex,
                                    ).getOrThrow()
                                }
                            cont.resume(out)
                        }

                        override fun onAuthenticationError(
                            errorCode: Int,
                            errString: CharSequence,
                        ) {
                            if (cont.isActive) {
                                cont.resume(Result.failure(IllegalStateException(errString.toString())))
                            }
                        }
                    },
                )
            val info =
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(promptTitle)
                    .setSubtitle(promptSubtitle)
                    .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                    )
                    .build()
            // Binding the Signature here is what lets a key with per-use authentication sign
            // inside onAuthenticationSucceeded.
            prompt.authenticate(info, BiometricPrompt.CryptoObject(signature))
        }
    }
}
