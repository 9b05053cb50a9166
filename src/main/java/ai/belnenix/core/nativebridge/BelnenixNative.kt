/*
 * Loads the native library once per process and exposes its JNI functions for identity, signing,
 * sealing, envelope opening, pairing and offline turns. ensureLoaded tries each source in turn: an
 * explicit path from a system property or environment variable, then the library search path, then
 * fixed candidate files, then a bounded directory walk. The first source that succeeds sets the
 * shared loaded flag. The init block starts loading quietly, and the external functions need the
 * library loaded before they are called.
 */
package ai.belnenix.core.nativebridge

import java.io.File

/**
 * Bridge to the native `belnenix_mobile` library. The library is located and loaded on first use.
 */
object BelnenixNative {

    @Volatile private var loaded = false

    /**
     * Runs when the object is first touched, which includes the first call of any external
     * function, so loading is tried before such a call reaches native code.
     */
    init {
        runCatching { ensureLoaded() }  // don't abort class-init if loading fails here;
                                        // a later ensureLoaded() call retries and throws
    }

    /**
     * Locks on the object, so two threads cannot load at once, and the check of loaded and its
     * setting happen under one lock.
     */
    @Synchronized
    fun ensureLoaded() {
        if (loaded) return

        // Returns false for a null, blank or missing path so the next source is tried; if the file
        // exists but System.load fails, that error propagates instead of falling through to the
        // other sources.
        fun tryFile(path: String?): Boolean {
            if (path.isNullOrBlank()) return false
            val file = File(path)
            if (!file.exists()) return false
            System.load(file.absolutePath)
            loaded = true
            return true
        }

        // The system property takes precedence; the environment variable is only consulted when it is unset.
        if (tryFile(System.getProperty("belnenix.mobile.lib") ?: System.getenv("BELNENIX_MOBILE_LIB_PATH"))) return

        // Only UnsatisfiedLinkError is caught here, so any other failure from loadLibrary escapes
        // without the fallbacks being tried.
        try {
            // Looks up the platform file name (libbelnenix_mobile.so or .dylib) on
            // java.library.path.
            System.loadLibrary("belnenix_mobile"); loaded = true; return;
        } catch (err: UnsatisfiedLinkError) {
            // Checked in list order and the first existing file wins; relative entries resolve
            // against the process working directory, and canonicalPath gives System.load the
            // absolute path it requires.
            val candidates = listOf(
                "/Volumes/Vault/cargo-build/debug/libroviix_mobile.dylib",
                "/Volumes/Vault/cargo-build/debug/libroviix_mobile.so",
                "../daemon/target/debug/libroviix_mobile.dylib",
                "../daemon/target/debug/libroviix_mobile.so",
                "../../daemon/target/debug/libroviix_mobile.dylib",
            )
            for (c in candidates) {
                val file = File(c)
                if (file.exists()) {
                    System.load(file.canonicalPath)
                    loaded = true
                    return
                }
            }

            // Last resort, tried only when it is a directory: walk up to four levels below it and
            // load the first file with either name.
            val buildRoot = File("/Volumes/Vault/cargo-build")
            if (buildRoot.isDirectory) {
                // firstOrNull stops at the first match in walk order, and the order among siblings
                // follows the file system's listing.
                val hit = buildRoot.walkTopDown()
                    .maxDepth(4)
                    .firstOrNull { it.isFile && (it.name == "libroviix_mobile.dylib" || it.name == "libroviix_mobile.so") }
                if (hit != null) {
                    System.load(hit.canonicalPath)
                    loaded = true
                    return
                }
            }
            // Nothing found: rethrow the original link error.
            throw err
        }
    }

    // JNI entry points implemented by the belnenix_mobile library.
    @JvmStatic external fun nativeGenerateIdentity(): String
    @JvmStatic external fun nativeIdentityFromSeeds(edSeed: String, xSeed: String): String
    @JvmStatic external fun nativeSignGenesis(edSeed: String, xSeed: String, deviceName: String, role: String): String
    @JvmStatic external fun nativeSignMemberOp(edSeed: String, xSeed: String, recordsJson: String, op: String, targetDevice: String, targetEdHex: String, targetXHex: String, name: String, role: String): String
    @JvmStatic external fun nativeDeriveSessionKey(xSeed: String, myId: String, peerId: String, peerXPub: String): String
    @JvmStatic external fun nativeReplayChain(recordsJson: String): String
    @JvmStatic external fun nativePresenceMessage(homeId: String, deviceId: String, cardId: String, hash: String, expiresAt: String, button: String): ByteArray
    @JvmStatic external fun nativeDerEcdsaToRawP256B64(derSig: ByteArray, message: ByteArray, facePubHex: String): String
    @JvmStatic external fun nativeRequestHash(cardId: String, toolName: String, subject: String, cwd: String, inputJson: String): String
    @JvmStatic external fun nativeSignJudgment(edSeed: String, xSeed: String, homeId: String, machineId: String, kind: String, payloadJson: String, proposalId: String, verdict: String, reason: String, ruleId: String): String
    @JvmStatic external fun nativeVerifyBlockSha256(expectedHex: String, rawBytes: ByteArray): Boolean
    @JvmStatic external fun nativeSealFrame(sessionKey: String, seqStart: Long, fromId: String, toId: String, frameJson: String, compressZ: Boolean): String
    /**
     * The Long returned here is the handle that nativeOpenEnvelope and nativeDestroyCodec take as
     * their first argument; nothing in this object pairs creation with destruction, so callers
     * must do it.
     */
    @JvmStatic external fun nativeCreateCodec(): Long
    @JvmStatic external fun nativeDestroyCodec(handle: Long)
    @JvmStatic external fun nativeOpenEnvelope(handle: Long, sessionKey: String, myId: String, envelopeJson: String): String
    @JvmStatic external fun nativeSignWriteFrame(edSeed: String, xSeed: String, homeId: String, toDaemonId: String, verb: String, writeId: String, bodyJson: String): String
    @JvmStatic external fun nativeBuildHello(edSeed: String, xSeed: String, serverNonce: String, peersJson: String, includeClientNonce: Boolean): String
    @JvmStatic external fun nativeParsePairUrl(url: String): String
    @JvmStatic external fun nativeVerifyEntryWelcome(daemonId: String, daemonEdPub: String, clientNonce: String, myDeviceId: String, proofSigB64: String): Boolean
    @JvmStatic external fun nativeSealLockcard(lockcardKey: String, plainJson: String): String
    @JvmStatic external fun nativeOpenLockcard(lockcardKey: String, sealedZ: String): String
    @JvmStatic external fun nativeValidateModel(catalogJson: String, selectionJson: String): String
    @JvmStatic external fun nativeRunOfflineTurn(sourceJson: String, systemPrompt: String, historyJson: String, userPrompt: String, parentTurnId: String, nodeId: String): String
    @JvmStatic external fun nativeSealPairKnock(edSeed: String, xSeed: String, daemonId: String, daemonXPub: String, code: String, deviceName: String, role: String, seq: Long): String
    @JvmStatic external fun nativePdsAuthHeader(edSeed: String, xSeed: String, method: String, target: String, timestampMs: Long, body: ByteArray): String
    @JvmStatic external fun nativeBuildAskFrame(askId: String, verb: String, bodyJson: String): String
}
