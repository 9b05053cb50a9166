/*
 * Owns one native codec handle: init loads the library and creates it, open passes it to the
 * envelope call and parses the result, and close frees it.
 */
package ai.belnenix.core.nativebridge

import java.io.Closeable

/**
 * 加密会话编解码器——JNI 版：open 解信封，close 释放原生句柄。
 */
class NativeSessionCodec : Closeable {
    /**
     * Zero means closed.
     */
    private var handle: Long

    init {
        BelnenixNative.ensureLoaded()
        handle = BelnenixNative.nativeCreateCodec()
    }

    @Synchronized
    fun open(sessionKeyB64: String, myDeviceId: String, envelopeJson: String) = run {
        val h = handle
        check(h != 0L) { localizedText("Encrypted session closed", "NativeSessionCodec 已关闭") }
        BelnenixCryptoBridge.parseOpenOutcome(
            BelnenixNative.nativeOpenEnvelope(h, sessionKeyB64, myDeviceId, envelopeJson),
        )
    }

    @Synchronized
    override fun close() {
        val h = handle
        if (h != 0L) {
            // Zeroed before destroying, so a repeated close or later open never reuses a freed
            // handle.
            handle = 0L
            BelnenixNative.nativeDestroyCodec(h)
        }
    }
}
