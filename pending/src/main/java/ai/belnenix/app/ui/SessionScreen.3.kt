/*
 * Builds the time scaffolding of a message stream: per-item divider labels, the vertical gap above
 * each item, whether a text block offers Copy, and the centred divider row. computeTimelineStamps
 * walks the items once in order and returns a list aligned index-for-index with the input. As it
 * goes it carries the previous item's end time, the last time used as a day reference, and whether
 * the previous item was a user turn or work fold. streamItemTopGap takes a hasStamp flag for the
 * item. StreamTimeDivider draws a label and picks its capsule style by matching localized label
 * prefixes.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.BelnenixIcon
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.StreamItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId

/** Per-item time label for the stream, or null where no divider is shown. A routine/wake
 *  run's prose header is labelled with its kind, its source (when named) and when it ran;
 *  other items get a cross-day clock when the day changes, or a plain clock after a gap. */
private fun computeTimelineStamps(
    items: List<StreamItem>,
    conversational: Boolean,
    gapMs: Long,
    nowMs: Long,
): List<String?> {
    if (items.isEmpty()) return emptyList()
    val zone = ZoneId.systemDefault()
    // The output always has one slot per item; a null slot means no divider is drawn above that
    // item.
    val stamps = MutableList<String?>(items.size) { null }
    // End time of the previous timed item (work folds end after their duration).
    var prevEndMs: Long? = null
    // Time of the last item that set the day reference for cross-day labels.
    var lastStampMs: Long? = null
    // Set when the previous item was a user turn or work fold, so a reply that follows within
    // gapMs is kept with it and gets no divider.
    var prevWasUserOrWork = false
    for ((index, item) in items.withIndex()) {
        val isUser = item is StreamItem.UserTurn
        // Only these four kinds carry a timestamp; any other item gets null here and passes the
        // previous end time along unchanged.
        val startMs = when (item) {
            is StreamItem.UserTurn -> parseIsoInstantMs(item.at)
            is StreamItem.AssistantProse -> parseIsoInstantMs(item.at)
            is StreamItem.WorkFold -> parseIsoInstantMs(item.at)
            is StreamItem.SystemEvent -> parseIsoInstantMs(item.at)
            else -> null
        }
        val isWork = item is StreamItem.WorkFold
        var endMs: Long? = if (item is StreamItem.WorkFold) {
            // A work fold ends after its duration, so the next item's gap is measured from when
            // the work finished. For example, a start of 10:00:00 with durationSecs 90 ends at
            // 10:01:30. A null or negative duration counts as zero.
            startMs?.let { it + (item.durationSecs ?: 0L).coerceAtLeast(0L) * 1000L }
        } else {
            startMs
        }
        if (item is StreamItem.AssistantProse &&
            (item.runFromKind == "routine" || item.runFromKind == "wake")
        ) {
            val time = startMs?.let { Instant.ofEpochMilli(it).atZone(zone) }
            // The day comparison prefers the last stamped time and falls back to the previous
            // item's end when nothing has been stamped yet.
            val refMs = lastStampMs ?: prevEndMs
            val crossDay = if (startMs != null && refMs != null &&
                Instant.ofEpochMilli(refMs).atZone(zone).toLocalDate() !=
                Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate()
            ) {
                formatCrossDayClock(startMs, nowMs)
            } else {
                null
            }
            val clock = crossDay ?: time?.let { formatClockHm(it) }
            // The source is dropped when it is blank or equals the generic label, so the header
            // never repeats that label.
            val source = item.runFromName?.trim()?.takeIf {
                it.isNotEmpty() && it != localizedText("Scheduled task", "例行任务")
            }
            stamps[index] = if (item.runFromKind == "wake") {
                if (clock != null) {
                    localizedText("Continued in background · $clock", "后台续跑 · $clock")
                } else {
                    localizedText("Continued in background", "后台续跑")
                }
            } else {
                buildList {
                    add(localizedText("Scheduled task", "例行任务"))
                    if (source != null) add(source)
                    if (clock != null) add(clock)
                }.joinToString(" · ")
            }
            // A run header becomes the day reference only when none exists yet or when it crossed
            // into a new day.
            if (startMs != null && (lastStampMs == null || crossDay != null)) lastStampMs = startMs
            if (endMs == null) endMs = prevEndMs
            prevWasUserOrWork = false
            prevEndMs = endMs
            continue
        }
        if (startMs != null && !isWork) {
            val refMs = lastStampMs ?: prevEndMs
            // A reply right after the user's turn or a work fold stays with it.
            val continuesRun = !isUser && prevWasUserOrWork && prevEndMs != null &&
                startMs - prevEndMs < gapMs
            // Handles the first timed item. In conversational mode it gets a cross-day clock only
            // if it is not from today. Either way it becomes the day reference when none is set.
            if (prevEndMs == null) {
                if (conversational &&
                    Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate() !=
                    Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
                ) {
                    stamps[index] = formatCrossDayClock(startMs, nowMs)
                }
                if (lastStampMs == null) lastStampMs = startMs
            } else if (!continuesRun && refMs != null) {
                if (Instant.ofEpochMilli(refMs).atZone(zone).toLocalDate() !=
                    Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate()
                ) {
                    stamps[index] = formatCrossDayClock(startMs, nowMs)
                } else if (startMs - prevEndMs >= gapMs && (conversational || isUser)) {
                    stamps[index] = formatClockHm(Instant.ofEpochMilli(startMs).atZone(zone))
                }
                // The reference advances only when this item got a label, or when no reference
                // existed yet.
                if (stamps[index] != null || lastStampMs == null) lastStampMs = startMs
            }
        }
        // An untimed item inherits the previous end, so the next gap is still measured from the
        // last timed item.
        if (endMs == null) endMs = prevEndMs
        prevWasUserOrWork = isUser || isWork
        prevEndMs = endMs
    }
    return stamps
}

/**
 * Returns the space above cur. The first item gets none, and any stamped item gets 22.dp whatever
 * its kind. Otherwise the gap depends on the pair of kinds, with system events checked first, then
 * user turns, then work folds and prose.
 */
internal fun streamItemTopGap(
    prev: StreamItem?,
    cur: StreamItem?,
    hasStamp: Boolean,
    conversational: Boolean,
    chatBubbles: Boolean = false,
): Dp = when {
    prev == null -> 0.dp
    hasStamp -> 22.dp
    else -> {
        val prevIsSystem = prev is StreamItem.SystemEvent
        val curIsSystem = cur is StreamItem.SystemEvent
        when {
            prevIsSystem && curIsSystem -> 6.dp      // consecutive system lines → near-zero gap
            prevIsSystem || curIsSystem -> 14.dp
            else -> {
                val prevIsUser = prev is StreamItem.UserTurn
                val curIsUser = cur is StreamItem.UserTurn
                when {
                    // This check must come before the curIsUser case, or two user turns in a row
                    // would get the larger 22.dp gap.
                    prevIsUser && curIsUser -> 6.dp
                    curIsUser -> 22.dp
                    prevIsUser && cur is StreamItem.WorkFold -> 10.dp
                    prevIsUser -> if (chatBubbles) 22.dp else 14.dp
                    prev is StreamItem.WorkFold && cur is StreamItem.WorkFold -> 4.dp
                    prev is StreamItem.AssistantProse && cur is StreamItem.AssistantProse ->
                        if (chatBubbles) 14.dp else if (conversational) 14.dp else 12.dp
                    chatBubbles -> 14.dp
                    else -> 10.dp
                }
            }
        }
    }
}

/** Show the Copy action when the block is substantial: on conversational, markdown
 *  structure (code fences, tables, headings), at least four lines or 120 characters;
 *  otherwise anything longer than 24 characters. */
private fun showsCopyAction(markdown: String, conversational: Boolean): Boolean {
    val trimmed = markdown.trim()
    if (trimmed.isEmpty()) return false
    // Structure here means a code fence, a table row starting on a later line, or a heading at the
    // start or after a newline.
    val hasStructure = trimmed.contains("```") || trimmed.contains("\n|") ||
        trimmed.startsWith("#") || trimmed.contains("\n#")
    val lineCount = trimmed.count { it == '\n' } + 1
    // For example, a plain three-line, 100-character reply shows Copy only outside conversational
    // mode, where anything over 24 characters qualifies.
    return if (conversational) trimmed.length >= 120 || hasStructure || lineCount >= 4
    else trimmed.length > 24
}

/** Muted centred timestamp / day marker on its own row. Scheduled-task and background
 *  labels keep a small clock capsule. */
@Composable
internal fun StreamTimeDivider(label: String) {
    val p = BelnenixTheme.p
    // The style is chosen by the label's text, so any label starting with the localized "Scheduled
    // task" or "Background" prefix gets the capsule.
    val isRoutine = label.startsWith(localizedText("Scheduled task", "例行任务")) ||
        label.startsWith(localizedText("Background", "后台"))
    Box(
        Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (isRoutine) {
            // The capsule draws a chip-coloured pill holding the routine clock icon and the label,
            // which is ellipsized to a single line.
            Row(
                Modifier
                    .clip(CircleShape)
                    .background(p.chip)
                    .padding(horizontal = 9.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                BelnenixIcon(BelnenixGlyph.CLOCK_ROUTINE, tint = p.secondary, size = 11.dp)
                BasicText(
                    label,
                    style = BelnenixTheme.t.captionMedium.copy(color = p.secondary),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        } else {
            // Every other label is drawn as plain muted text, limited to one line.
            BasicText(
                label,
                style = BelnenixTheme.t.captionMedium.copy(color = p.muted),
                maxLines = 1,
            )
        }
    }
}
