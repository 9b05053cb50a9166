/*
 * Checks that WristActionPolicy.evaluate blocks the wrist allow action when the card is high risk
 * or its ask is "admit", and returns AllowNormal otherwise.
 */
package ai.belnenix.core.pushcapsule

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WristActionPolicyTest {
    @Test fun allowOnHighRiskOrAdmitCardIsBlocked() {
        val allow = LiveCapsuleManager.ACTION_WRIST_ALLOW_NORMAL
        assertTrue(WristActionPolicy.evaluate(allow, cardHighRisk = true) is WristActionPolicy.Decision.Blocked)
        // A card that is not high risk is still blocked when its ask is "admit".
        assertTrue(WristActionPolicy.evaluate(allow, cardHighRisk = false, cardAsk = "admit") is WristActionPolicy.Decision.Blocked)
        assertEquals(WristActionPolicy.Decision.AllowNormal, WristActionPolicy.evaluate(allow, cardHighRisk = false))
    }
}
