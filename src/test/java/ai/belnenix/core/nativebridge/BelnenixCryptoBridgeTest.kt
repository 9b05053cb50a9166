package ai.belnenix.core.nativebridge

import ai.belnenix.stubs.nativelib.BelnenixMobile
import java.util.Base64
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BelnenixCryptoBridgeTest {
    private val phone = BelnenixCryptoBridge.generateIdentity().getOrThrow()
    private val daemon = BelnenixCryptoBridge.generateIdentity().getOrThrow()

    @Test fun identityFromSeedsComesBackTheSame() {
        assertEquals(phone, BelnenixCryptoBridge.identityFromSeeds(phone.edSeedB64, phone.xSeedB64).getOrThrow())
    }

    @Test fun bothSidesDeriveTheSameSessionKey() {
        assertEquals(
            BelnenixCryptoBridge.deriveSessionKey(phone, daemon.deviceId, daemon.xPubB64).getOrThrow(),
            BelnenixCryptoBridge.deriveSessionKey(daemon, phone.deviceId, phone.xPubB64).getOrThrow(),
        )
    }

    @Test fun sealedFrameOpensOnTheOtherSideAndNotOnceAltered() {
        val sendKey = BelnenixCryptoBridge.deriveSessionKey(phone, daemon.deviceId, daemon.xPubB64).getOrThrow()
        val receiveKey = BelnenixCryptoBridge.deriveSessionKey(daemon, phone.deviceId, phone.xPubB64).getOrThrow()
        val frame = BelnenixCryptoBridge.buildAskFrame("a-1", "sessions").getOrThrow()
        val envelope = BelnenixCryptoBridge.sealFrame(sendKey, 1, phone.deviceId, daemon.deviceId, frame).getOrThrow().envelopes.single()
        val ct = Base64.getDecoder().decode(envelope.ct).also { it[0] = (it[0].toInt() xor 1).toByte() }
        val altered = envelope.copy(ct = Base64.getEncoder().encodeToString(ct))
        NativeSessionCodec().use { codec ->
            val opened = codec.open(receiveKey, daemon.deviceId, BelnenixCryptoBridge.json.encodeToString(WireEnvelope.serializer(), envelope))
            assertEquals("sessions", (opened.getOrThrow() as EnvelopeOpenOutcome.DecodedFrame).frame["verb"]?.jsonPrimitive?.content)
            assertTrue(codec.open(receiveKey, daemon.deviceId, BelnenixCryptoBridge.json.encodeToString(WireEnvelope.serializer(), altered)).isFailure)
        }
    }

    @Test fun pairLinkParsesAndAnExpiredOneIsMarked() {
        val now = System.currentTimeMillis() / 1000
        fun link(expiresAt: Long) = BelnenixMobile.pairUrl("wss://relay.invalid", daemon.deviceId, daemon.edPubB64, daemon.xPubB64, "4821", expiresAt, "Desk")
        val invite = BelnenixCryptoBridge.parsePairUrl(link(now + 600)).getOrThrow()
        assertEquals(listOf(daemon.deviceId, daemon.xPubB64, "4821"), listOf(invite.daemonId, invite.daemonXB64, invite.code))
        assertTrue(BelnenixCryptoBridge.parsePairUrl(link(now - 1)).getOrThrow().expired)
    }
}
