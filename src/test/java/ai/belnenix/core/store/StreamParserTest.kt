/*
 * Feeds tail updates to StreamParser.applyTailUpdate and reads the merged items back. It checks
 * that ops extend the items of the current live id and that an update carrying a different live id
 * leaves no items from either update.
 */
package ai.belnenix.core.store

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StreamParserTest {
    private fun tail(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test fun tailOpsExtendTheLiveItems() {
        // The first update sets live id L1, revision 4 and two items: a prompt and a partial
        // assistant text.
        val start = StreamParser.applyTailUpdate(SessionStreamState("s"), tail(
            """{"live_id":"L1","rev":4,"items":[{"kind":"prompt","text":"hi"},{"kind":"it","text":"Hel"}]}"""))
        // These ops carry no live_id: text_delta appends "lo" to the last item, and set targets
        // index 5, past the two items present.
        val next = StreamParser.applyTailUpdate(start, tail(
            """{"ops":[{"op":"text_delta","delta":"lo"},{"op":"set","index":5,"item":{"kind":"it","text":"gap"}}]}"""))
        // One ops update moves the revision from 4 to 5.
        assertEquals(5L, next.tailRev)
        val items = next.mergedItems()
        // The set at index 5 added nothing, so two items remain.
        assertEquals(2, items.size)
        assertEquals("hi", (items[0] as StreamItem.UserTurn).text)
        // The "prompt" kind becomes a UserTurn and "it" becomes AssistantProse, whose markdown is
        // "Hel" + "lo" = "Hello".
        assertEquals("Hello", (items[1] as StreamItem.AssistantProse).markdown)
    }

    @Test fun newLiveIdDropsOpsOnTheOldItems() {
        val start = StreamParser.applyTailUpdate(SessionStreamState("s"), tail(
            """{"live_id":"L1","items":[{"kind":"it","text":"old"}]}"""))
        val next = StreamParser.applyTailUpdate(start, tail(
            """{"live_id":"L2","ops":[{"op":"append","item":{"kind":"it","text":"x"}}]}"""))
        // Under the new live id L2 the old item is gone, and the append in the same update is not
        // kept either.
        assertTrue(next.mergedItems().isEmpty())
    }
}
