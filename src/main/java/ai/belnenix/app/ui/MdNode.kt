/*
 * Sealed, immutable node types that Markdown rendering code can match exhaustively with a when
 * expression; nested lists let some nodes hold other nodes.
 */
package ai.belnenix.app.ui

import androidx.compose.ui.text.style.TextAlign

// Block-level nodes of parsed Markdown
sealed interface MdNode {
    data class Heading(val level: Int, val text: String) : MdNode
    data class Paragraph(val text: String) : MdNode
    data class CodeFence(val lang: String, val code: String) : MdNode
    data class Quote(val text: String) : MdNode
    data object HorizontalRule : MdNode
    /**
     * Nothing here checks that headers, alignments and each row have the same length.
     */
    data class Table(
        val headers: List<String>,
        val alignments: List<TextAlign>,
        val rows: List<List<String>>,
    ) : MdNode
    /**
     * Each slide is its own list of nodes, so carousels nest recursively.
     */
    data class Carousel(val slides: List<List<MdNode>>) : MdNode
    data class ImageBlock(val alt: String, val src: String) : MdNode
    data class AlertBlock(val kind: AlertKind, val body: String) : MdNode
    data class ListGroup(val items: List<MdListItem>) : MdNode
}
