package ai.belnenix.app.ui

import androidx.compose.ui.text.style.TextAlign

/**
 * Cuts raw markdown into a flat list of block-level [MdNode]s: headings, fenced code (with the
 * carousel extension), pipe tables, blockquotes and alerts, bullet / ordered / task lists (with
 * nesting depth), horizontal rules, and whole-image lines.
 */
object BelnenixMarkdownParser {
    private val headingRegex = Regex("^(#{1,6})\\s+(.+)$")
    private val hrRegex = Regex("^(?:-{3,}|\\*{3,}|_{3,})$")
    private val imageOnlyRegex = Regex("^!\\[([^\\]]*)\\]\\(([^)]+)\\)$")
    private val alertHeaderRegex = Regex("^\\[!([A-Za-z]+)\\]\\s*(.*)$")
    private val taskItemRegex = Regex("^(\\s*)[-*+]\\s+\\[([ xX])\\]\\s+(.*)$")
    private val bulletItemRegex = Regex("^(\\s*)[-*+]\\s+(.*)$")
    private val orderedItemRegex = Regex("^(\\s*)(\\d+)[.)]\\s+(.*)$")

    fun parse(source: String, allowCarousel: Boolean = true): List<MdNode> {
        val lines = source.replace("\r\n", "\n").lines()
        val nodes = mutableListOf<MdNode>()
        var i = 0

        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trim()
            val indentedTrimmed = line.trimStart()
            if (trimmed.isEmpty()) { i += 1; continue }

            // Fenced code block: open fence must be a run of >= 3 backticks; it closes on a line
            // carrying at least as many backticks and nothing else.
            val openTicks = leadingBackticks(indentedTrimmed)
            if (openTicks >= 3) {
                val info = indentedTrimmed.drop(openTicks).trim()
                i += 1
                val code = StringBuilder()
                while (i < lines.size) {
                    val inner = lines[i].trimStart()
                    if (leadingBackticks(inner) >= openTicks && inner.trimStart('`').trim().isEmpty()) break
                    if (code.isNotEmpty()) code.append('\n')
                    code.append(lines[i])
                    i += 1
                }
                if (i < lines.size) i += 1
                if (allowCarousel && info.equals("carousel", ignoreCase = true)) {
                    val slides = code.toString().split(Regex("(?m)^\\s*-{3,}\\s*$"))
                        .mapNotNull { slide ->
                            val children = parse(slide, allowCarousel = false)
                            children.takeIf { it.isNotEmpty() }
                        }
                    if (slides.isNotEmpty()) {
                        nodes.add(MdNode.Carousel(slides))
                        continue
                    }
                }
                // Plain fences, and carousels without any slide, render as code.
                nodes.add(MdNode.CodeFence(info, code.toString().trimEnd()))
                continue
            }

            if (hrRegex.matches(trimmed)) { nodes.add(MdNode.HorizontalRule); i += 1; continue }

            val heading = headingRegex.matchEntire(trimmed)
            if (heading != null) {
                nodes.add(MdNode.Heading(heading.groupValues[1].length, heading.groupValues[2].trim()))
                i += 1
                continue
            }

            val image = imageOnlyRegex.matchEntire(trimmed)
            if (image != null) {
                nodes.add(MdNode.ImageBlock(image.groupValues[1].trim(), image.groupValues[2].trim()))
                i += 1
                continue
            }

            // Blockquote / alert: consecutive lines starting with `>`.
            if (indentedTrimmed.startsWith(">")) {
                val quoteLines = mutableListOf<String>()
                while (i < lines.size && lines[i].trimStart().startsWith(">")) {
                    quoteLines += lines[i].trimStart().removePrefix(">").removePrefix(" ")
                    i += 1
                }
                val alert = alertHeaderRegex.matchEntire(quoteLines.firstOrNull()?.trim() ?: "")
                val kind = alert?.groupValues?.get(1)
                    ?.let { name -> runCatching { AlertKind.valueOf(name.uppercase()) }.getOrNull() }
                if (alert != null && kind != null) {
                    val firstBody = alert.groupValues[2].trim()
                    val body = buildList {
                        if (firstBody.isNotEmpty()) add(firstBody)
                        addAll(quoteLines.drop(1).filter { it.isNotBlank() })
                    }.joinToString("\n")
                    nodes.add(MdNode.AlertBlock(kind, body))
                } else {
                    nodes.add(MdNode.Quote(quoteLines.joinToString("\n").trim()))
                }
                continue
            }

            // Pipe table: header row followed by `---`/`:---:` delimiter row.
            if (trimmed.contains('|') && i + 1 < lines.size && isTableDelimiterRow(lines[i + 1])) {
                val header = splitTableCells(trimmed)
                val aligns = parseTableAlignments(lines[i + 1])
                i += 2
                val rows = mutableListOf<List<String>>()
                while (i < lines.size && lines[i].trim().contains('|') && lines[i].trim().isNotEmpty()) {
                    rows += splitTableCells(lines[i].trim())
                    i += 1
                }
                nodes.add(MdNode.Table(header, aligns, rows))
                continue
            }

            // List block: bullets / task items / numbered items. One consecutive run becomes a
            // single ListGroup rather than a column of wrapped paragraphs.
            if (isListLine(line)) {
                val items = mutableListOf<MdListItem>()
                while (i < lines.size && isListLine(lines[i])) {
                    parseListLine(lines[i])?.let(items::add)
                    i += 1
                }
                if (items.isNotEmpty()) {
                    nodes.add(MdNode.ListGroup(items))
                    continue
                }
            }

            // Paragraph: accumulate until a blank line or the start of another block kind.
            val paragraph = mutableListOf<String>()
            while (i < lines.size) {
                val current = lines[i]
                val currentTrimmed = current.trim()
                if (currentTrimmed.isEmpty()) break
                if (
                    leadingBackticks(current.trimStart()) >= 3 ||
                    headingRegex.matches(currentTrimmed) ||
                    hrRegex.matches(currentTrimmed) ||
                    imageOnlyRegex.matches(currentTrimmed) ||
                    current.trimStart().startsWith(">") ||
                    isListLine(current)
                ) break
                // A row followed by a delimiter row opens a table.
                if (currentTrimmed.contains('|') && i + 1 < lines.size && isTableDelimiterRow(lines[i + 1])) break
                paragraph += currentTrimmed
                i += 1
            }
            if (paragraph.isNotEmpty()) {
                nodes.add(MdNode.Paragraph(paragraph.joinToString("\n")))
                continue
            }
            i += 1
        }
        return nodes
    }

    /** Number of leading backticks (0 when the line doesn't open a fence). */
    private fun leadingBackticks(s: String): Int {
        var n = 0
        while (n < s.length && s[n] == '`') n += 1
        return n
    }

    private fun isListLine(line: String): Boolean =
        taskItemRegex.matches(line) || bulletItemRegex.matches(line) || orderedItemRegex.matches(line)

    private fun parseListLine(line: String): MdListItem? {
        taskItemRegex.matchEntire(line)?.let { m ->
            val depth = m.groupValues[1].length / 2
            val checked = m.groupValues[2].equals("x", ignoreCase = true)
            return MdListItem(m.groupValues[3].trim(), depth, checked = checked)
        }
        bulletItemRegex.matchEntire(line)?.let { m ->
            val depth = m.groupValues[1].length / 2
            return MdListItem(m.groupValues[2].trim(), depth)
        }
        orderedItemRegex.matchEntire(line)?.let { m ->
            val depth = m.groupValues[1].length / 2
            val number = m.groupValues[2].toIntOrNull() ?: 1
            return MdListItem(m.groupValues[3].trim(), depth, orderNumber = number)
        }
        return null
    }

    /** True when [line] is a `|---|:---:|---:|` GFM delimiter row. */
    private fun isTableDelimiterRow(line: String): Boolean {
        val cells = splitTableCells(line.trim())
        if (cells.isEmpty()) return false
        return cells.all { cell ->
            val c = cell.trim()
            c.length >= 3 && c.all { it == '-' || it == ':' } && c.contains('-')
        }
    }

    /** Strips the outer pipes of a row and splits it into trimmed cells. */
    private fun splitTableCells(row: String): List<String> {
        val trimmed = row.trim().removePrefix("|").removeSuffix("|")
        return trimmed.split('|').map { it.trim() }
    }

    private fun parseTableAlignments(row: String): List<TextAlign> =
        splitTableCells(row).map { cell ->
            val c = cell.trim()
            val left = c.startsWith(':')
            val right = c.endsWith(':')
            when {
                left && right -> TextAlign.Center
                right -> TextAlign.End
                else -> TextAlign.Start
            }
        }
}
