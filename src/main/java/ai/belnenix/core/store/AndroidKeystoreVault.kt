/*
 * Keeps a string-to-string map of secrets in memory, backed by a JSON file in which each value is
 * sealed with a keystore key. The first get, put or remove decrypts the whole file into the cache.
 * Each put, and each remove of a present key, re-encrypts every entry and writes the file to a
 * temporary copy that is then renamed over the old one. The public methods and the two helpers are
 * synchronized on the instance, so the cache and the loaded flag change one call at a time.
 */
package ai.belnenix.core.store

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Device vault: values encrypted with an AES-256-GCM key in the AndroidKeyStore.
 * The ciphertext blob lives in app *no-backup* storage.
 */
class AndroidKeystoreVault(context: Context) : SecretVault {

  private val vaultFile = File(context.noBackupFilesDir, "belnenix_hardware_vault_v1.json")
  private val json = Json { ignoreUnknownKeys = true }
  /**
   * Plaintext values by key, valid only once loaded is true.
   */
  private val cache = mutableMapOf<String, String>()
  private var loaded = false

  private fun getOrCreateMasterKey(): SecretKey {
    val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
    (keyStore.getEntry(MASTER_KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
    val spec = KeyGenParameterSpec.Builder(
      MASTER_KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .setRandomizedEncryptionRequired(true)
      .build()
    generator.init(spec)
    return generator.generateKey()
  }

  private fun encryptValue(plain: String): String {
    val cipher = Cipher.getInstance(AES_GCM)
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateMasterKey())
    val iv = cipher.iv
    val ciphertext = cipher.doFinal(plain.encodeToByteArray())
    // The IV must travel with the ciphertext for decryption; the GCM output is the plaintext plus
    // a 16-byte tag, so a 5-byte value yields 21 bytes.
    return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ciphertext, Base64.NO_WRAP)
  }

  private fun decryptValue(sealed: String): String? {
    return runCatching {
      val separator = sealed.indexOf(':')
      // Covers both a missing colon (-1) and an empty IV part (0); the return leaves decryptValue
      // itself, since runCatching is inline.
      if (separator <= 0) return null
      val iv = Base64.decode(sealed.substring(0, separator), Base64.NO_WRAP)
      val ciphertext = Base64.decode(sealed.substring(separator + 1), Base64.NO_WRAP)
      val cipher = Cipher.getInstance(AES_GCM)
      cipher.init(Cipher.DECRYPT_MODE, getOrCreateMasterKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
      // A tag mismatch, bad Base64 or keystore error throws here and becomes null.
      cipher.doFinal(ciphertext).decodeToString()
    }.getOrNull()
  }

  @Synchronized
  private fun ensureLoaded() {
    if (loaded) return
    if (vaultFile.exists()) {
      val encrypted = json.decodeFromString(
        MapSerializer(String.serializer(), String.serializer()),
        vaultFile.readText(Charsets.UTF_8),
      )
      for ((key, blob) in encrypted) {
        // A file or entry that cannot be read now (the keystore failing for a moment, say)
        // throws, so no flush overwrites the secrets it holds, and the next call reads again.
        cache[key] = decryptValue(blob) ?: error("vault entry $key could not be decrypted")
      }
    }
    // Set only once the whole file is read.
    loaded = true
  }

  @Synchronized
  private fun flushToDisk() {
    // Every value gets a fresh IV on each flush, so the cost grows with the entry count.
    val encrypted = cache.mapValues { (_, value) -> encryptValue(value) }
    val temporaryFile = File(vaultFile.parentFile, vaultFile.name + ".tmp")
    temporaryFile.writeText(
      json.encodeToString(MapSerializer(String.serializer(), String.serializer()), encrypted),
      Charsets.UTF_8,
    )
    // A crash during the write leaves the previous vault file untouched.
    temporaryFile.renameTo(vaultFile)
  }

  @Synchronized
  override fun get(key: String): String? {
    ensureLoaded()
    return cache[key]
  }

  @Synchronized
  override fun put(key: String, value: String) {
    ensureLoaded()
    cache[key] = value
    // If encryption or the write throws, the caller sees the exception with the cache already
    // holding the new value.
    flushToDisk()
  }

  @Synchronized
  override fun remove(key: String) {
    ensureLoaded()
    // Removing an absent key skips the rewrite.
    if (cache.remove(key) != null) flushToDisk()
  }

  companion object {
    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val MASTER_KEY_ALIAS = "belnenix_vault_master_aes256_v1"
    private const val AES_GCM = "AES/GCM/NoPadding"
    private const val GCM_TAG_BITS = 128
  }
}
