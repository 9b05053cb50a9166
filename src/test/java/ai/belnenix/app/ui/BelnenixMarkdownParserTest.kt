/*
 * Feeds BelnenixMarkdownParser.parse small documents and checks the MdNode list it returns for
 * headings, lists, fences, alerts, tables and carousels.
 */
package ai.belnenix.app.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BelnenixMarkdownParserTest {
    @Test fun headingListAndFenceBecomeNodes() {
        val doc = "# Plan\n\n- [x] done\n- [ ] next\n1. first\n\n```kotlin\nval a = 1\n```\n"
        val nodes = BelnenixMarkdownParser.parse(doc)
        assertEquals(MdNode.Heading(1, "Plan"), nodes[0])
        // The task items and the numbered item share one ListGroup; a plain item's checked is
        // null.
        val items = (nodes[1] as MdNode.ListGroup).items
        assertEquals(listOf(true, false, null), items.map { it.checked })
        assertEquals(1, items[2].orderNumber)
        assertEquals(MdNode.CodeFence("kotlin", "val a = 1"), nodes[2])
        assertEquals(3, nodes.size)
    }

    @Test fun alertTableAndCarousel() {
        val nodes = BelnenixMarkdownParser.parse("> [!WARNING] careful\n\n| a | b |\n|---|--:|\n| 1 | 2 |\n\n```carousel\none\n---\ntwo\n```")
        assertEquals(MdNode.AlertBlock(AlertKind.WARNING, "careful"), nodes[0])
        // Rows hold only body cells; the header and alignment lines are left out.
        assertEquals(listOf(listOf("1", "2")), (nodes[1] as MdNode.Table).rows)
        // The "---" line splits the carousel fence into two slides.
        assertEquals(2, (nodes[2] as MdNode.Carousel).slides.size)
    }
}
