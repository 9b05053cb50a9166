package ai.belnenix.core.design

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SoulSphereEngineTest {
    /** A blink thins a horizontal (squinted) eye from above and below: it stays horizontal and as long. */
    @Test fun aLiddedHorizontalEyeStaysHorizontal() {
        val squint = SoulSphereEngine.EyeShape.capsule(0.26, 0.50, 90.0)
        val lidded = SoulSphereEngine.lidded(squint, 0.5)
        assertEquals(lidded.a.y, lidded.b.y, 1e-9)
        assertEquals(0.0, lidded.tilt, 1e-9)
        assertTrue(lidded.wid < squint.wid)
        assertEquals(0.50, lidded.b.x - lidded.a.x + 2 * lidded.wid, 1e-9)
    }
}
