/*
 * Formats permission-card JSON into a notification state with NotificationPayloadFormatter, then
 * posts it with LiveCapsuleManager and reads the posted notification back from Robolectric's
 * shadow NotificationManager. Two cases are covered: a normal card, which gets Allow, Deny and
 * Reply actions, and a high-risk card, which takes the session title and replaces Allow with an
 * unlock step.
 */
package ai.belnenix.core.pushcapsule

import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import android.app.Notification
import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NotificationPayloadFormatterTest {
    /**
     * The extra text is spliced in after the last fixed field, so it must be one or more complete
     * fields with no leading comma.
     */
    private fun card(extra: String) = BelnenixCryptoBridge.json.parseToJsonElement(
        """{"id":"c1","session_id":"s1","vendor":"claude","kind":"permission","tool_name":"Bash",$extra}""",
    ).jsonObject

    @Test fun normalCardIsPostedWithAllowAndDeny() {
        // The title comes from the vendor, capitalised; the "Bash" tool gives the command
        // subtitle; bigText prefixes the command with "❯ ".
        val state = NotificationPayloadFormatter.formatCardJson(json = card(""""body":{"command":"ls -la"}"""))
        assertEquals("Claude", state.title)
        assertEquals("Wants to run a command", state.subtitle)
        assertEquals("Needs You", state.shortChip)
        assertEquals("❯ ls -la", state.bigText)
        assertEquals("c1", state.cardId)

        val context = RuntimeEnvironment.getApplication()
        LiveCapsuleManager.postCapsule(context, state)
        val manager = context.getSystemService(NotificationManager::class.java)
        // The notification is looked up by the id that notificationIdFor derives from the same
        // state.
        val posted = shadowOf(manager).getNotification(LiveCapsuleManager.notificationIdFor(state))
        assertEquals("Claude", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("❯ ls -la", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // For a normal card the actions come in this exact order.
        assertEquals(listOf("Allow", "Deny", "Reply"), posted.actions.map { it.title.toString() })
    }

    @Test fun highRiskCardNeedsUnlock() {
        // Risk "high" sets highRisk, and the sessionTitle argument replaces the vendor name as the
        // title.
        val state = NotificationPayloadFormatter.formatCardJson(
            json = card(""""risk":"high","risk_reason":"delete","body":{"command":"rm -rf build"}"""),
            sessionTitle = "Fix the build",
        )
        assertEquals("Fix the build", state.title)
        // The vendor moves into the subtitle, after a "High Risk" prefix.
        assertEquals("High Risk · Claude · Wants to run a command", state.subtitle)
        assertEquals("High Risk", state.shortChip)
        // risk_reason "delete" adds a second line of readable text under the command.
        assertEquals("❯ rm -rf build\nDeletes files outside temporary storage", state.bigText)
        assertTrue(state.highRisk)

        val context = RuntimeEnvironment.getApplication()
        LiveCapsuleManager.postCapsule(context, state)
        val manager = context.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager).getNotification(LiveCapsuleManager.notificationIdFor(state))
        // On a high-risk card the first action asks for unlock instead of Allow, while Deny and
        // Reply stay the same.
        assertEquals(listOf("Unlock to confirm", "Deny", "Reply"), posted.actions.map { it.title.toString() })
    }
}
