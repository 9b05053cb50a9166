/*
 * Turns stream JSON into typed StreamItem values and keeps a live tail of raw JSON items up to
 * date. parseOne picks a variant from the object's "kind" (or "type") and fills it from several
 * fallback keys, sharing parseImages for attached images, while parseItemsArray runs it over an
 * array with position-based fallback ids. applyTailUpdate returns a copy of SessionStreamState
 * whose raw item list is either replaced wholesale or edited by ordered ops. Items stay as raw
 * JsonObject in that state, so later text deltas can be applied before anything is parsed.
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Parses stream JSON payloads into typed [StreamItem]s and applies incremental tail updates.
 */
object StreamParser {

    /** Parse an `items` JSON array into canvas items (ids derived from `prefix`). */
    fun parseItemsArray(arr: JsonArray, prefix: String): List<StreamItem> = arr.mapIndexedNotNull { i, el ->
        (el as? JsonObject)?.let { parseOne(it, "$prefix-$i") }
    }

    /**
     * An entry is kept when it has a non-empty ref or a non-empty src, so a src-only image
     * survives with ref set to "".
     */
    fun parseImages(obj: JsonObject): List<StreamImageRef> {
        val arr = obj["images"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // A missing ref becomes "" rather than null, so StreamImageRef.ref is never null.
            val ref = o["ref"]?.jsonPrimitive?.contentOrNull ?: ""
            val src = o["src"]?.jsonPrimitive?.contentOrNull
            // An entry with neither key cannot point at any image and is dropped, as are
            // non-object entries.
            if (ref.isEmpty() && src.isNullOrEmpty()) return@mapNotNull null
            StreamImageRef(
                ref = ref,
                mime = o["mime"]?.jsonPrimitive?.contentOrNull,
                w = o["w"]?.jsonPrimitive?.intOrNull,
                h = o["h"]?.jsonPrimitive?.intOrNull,
                name = o["name"]?.jsonPrimitive?.contentOrNull,
                src = src,
                gone = o["gone"]?.jsonPrimitive?.booleanOrNull == true,
                v = o["v"]?.jsonPrimitive?.longOrNull,
            )
        }
    }

    /**
     * Returns null whenever the object should not appear in the stream: a hidden kind, a required
     * field that is missing, or content that is empty.
     */
    fun parseOne(obj: JsonObject, fallbackId: String): StreamItem? {
        // parseItemsArray supplies prefix plus index as the fallback, so with prefix "tail" the
        // third element without an id becomes "tail-2".
        val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: fallbackId
        // With neither key present, kind is "" and the object reaches the else branch as possible
        // plain prose.
        val kind = obj["kind"]?.jsonPrimitive?.contentOrNull ?: obj["type"]?.jsonPrimitive?.contentOrNull ?: ""
        val images = parseImages(obj)
        when (kind) {
            "ensemble" -> {
                var summary = obj["summary"]?.jsonPrimitive?.contentOrNull?.trim()
                val messageCount = (obj["messages"] as? JsonArray)?.size ?: 0
                // A trimmed blank summary counts as missing; with 3 messages the text becomes the
                // localized "Collaboration messages: 3" label.
                if (summary.isNullOrEmpty()) {
                    summary = if (messageCount > 0) {
                        localizedText("Collaboration messages: $messageCount", "内部协作了 $messageCount 条消息")
                    } else {
                        localizedText("Synchronized collaboration", "内部协作同步")
                    }
                }
                return StreamItem.SystemEvent(
                    id = id, text = summary, at = obj["at"]?.jsonPrimitive?.contentOrNull, isRoutineOrEnsemble = true,
                )
            }
            "it", "said", "prose", "reply", "assistant" -> {
                // text_md wins over text, which wins over markdown; if all three are absent the
                // item is dropped even if it has images.
                val text = obj["text_md"]?.jsonPrimitive?.contentOrNull
                    ?: obj["text"]?.jsonPrimitive?.contentOrNull
                    ?: obj["markdown"]?.jsonPrimitive?.contentOrNull
                    ?: return null
                // Blank text is still emitted when images are attached, so an image-only reply
                // renders.
                if (text.isBlank() && images.isEmpty()) return null
                val runFrom = obj["run_from"] as? JsonObject
                return StreamItem.AssistantProse(
                    id = id, markdown = text,
                    at = obj["at"]?.jsonPrimitive?.contentOrNull ?: obj["ts"]?.jsonPrimitive?.contentOrNull,
                    streaming = obj["streaming"]?.jsonPrimitive?.booleanOrNull == true,
                    images = images,
                    runFromKind = runFrom?.get("kind")?.jsonPrimitive?.contentOrNull,
                    runFromName = runFrom?.get("name")?.jsonPrimitive?.contentOrNull,
                )
            }
            "prompt", "you", "user", "instruction" -> {
                // Unlike prose, a user turn is kept even when its text is blank.
                val text = obj["text_md"]?.jsonPrimitive?.contentOrNull
                    ?: obj["text"]?.jsonPrimitive?.contentOrNull
                    ?: obj["content"]?.jsonPrimitive?.contentOrNull
                    ?: return null
                return StreamItem.UserTurn(
                    id = id, text = text,
                    at = obj["at"]?.jsonPrimitive?.contentOrNull ?: obj["ts"]?.jsonPrimitive?.contentOrNull,
                    imageCount = images.size, images = images,
                    delivered = obj["delivered"]?.jsonPrimitive?.booleanOrNull,
                    expired = obj["expired"]?.jsonPrimitive?.booleanOrNull,
                )
            }
            "steps", "work" -> {
                // Step data may sit under a nested "work" object or directly on the item itself.
                val work = obj["work"] as? JsonObject ?: obj
                val steps = (work["steps"] as? JsonArray) ?: emptyList()
                val lines = steps.mapNotNull { se ->
                    val s = se as? JsonObject ?: return@mapNotNull null
                    ToolStepLine(
                        tool = s["tool"]?.jsonPrimitive?.contentOrNull ?: localizedText("Steps", "步骤"),
                        subject = s["subject"]?.jsonPrimitive?.contentOrNull
                            ?: s["title"]?.jsonPrimitive?.contentOrNull ?: "",
                        status = s["status"]?.jsonPrimitive?.contentOrNull ?: "done",
                        outputPreview = s["output"]?.jsonPrimitive?.contentOrNull,
                        outputRef = s["output_ref"]?.jsonPrimitive?.contentOrNull,
                    )
                }
                // secs feeds both the localized duration label and durationSecs; when it is
                // absent, both are null.
                val secs = work["secs"]?.jsonPrimitive?.longOrNull
                val summary = work["summary"]?.jsonPrimitive?.contentOrNull
                    ?: localizedText(
                        "Steps run: ${lines.size.coerceAtLeast(1)}",
                        "执行了 ${lines.size.coerceAtLeast(1)} 步操作",
                    )
                val secsText = secs?.let { localizedText("Took ${it}s", "耗时 ${it}s") }
                // Only the literal statuses "failed" and "error" mark a failure; a step without a
                // status defaults to "done".
                val hasFailure = lines.any { it.status == "failed" || it.status == "error" }
                return StreamItem.WorkFold(
                    id = id, summary = summary, durationLabel = secsText, steps = lines,
                    hasFailure = hasFailure,
                    at = obj["at"]?.jsonPrimitive?.contentOrNull ?: obj["ts"]?.jsonPrimitive?.contentOrNull,
                    durationSecs = secs,
                )
            }
            "diff", "edit" -> {
                return StreamItem.CodeChangeCard(
                    id = id,
                    filePath = obj["path"]?.jsonPrimitive?.contentOrNull ?: localizedText("File changes", "文件改动"),
                    added = obj["added"]?.jsonPrimitive?.intOrNull ?: 0,
                    removed = obj["removed"]?.jsonPrimitive?.intOrNull ?: 0,
                    patchPreview = obj["patch"]?.jsonPrimitive?.contentOrNull ?: "",
                )
            }
            "subagents", "children" -> {
                // "children" is read first, then "agents"; when neither is an array the item is
                // dropped.
                val children = (obj["children"] as? JsonArray) ?: (obj["agents"] as? JsonArray)
                    ?: return null
                // Children without an id are skipped, since the id becomes the pill's sessionId.
                val pills = children.mapNotNull { ce ->
                    val c = ce as? JsonObject ?: return@mapNotNull null
                    SubagentPillItem(
                        sessionId = c["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                        label = c["label"]?.jsonPrimitive?.contentOrNull
                            ?: c["task"]?.jsonPrimitive?.contentOrNull
                            ?: localizedText("Subtasks", "子任务"),
                        role = c["role"]?.jsonPrimitive?.contentOrNull
                            ?: c["type"]?.jsonPrimitive?.contentOrNull
                            ?: localizedText("Agent", "专员"),
                        running = c["state"]?.jsonPrimitive?.contentOrNull == "running",
                    )
                }
                // A cluster whose children were all dropped is not shown.
                return if (pills.isEmpty()) null else StreamItem.SubagentCluster(id = id, agents = pills)
            }
            "canvas", "artifact", "html", "mcp_app" -> {
                // Without an html string there is nothing to render, so the artifact is dropped;
                // the matched kind is passed through as-is.
                val html = obj["html"]?.jsonPrimitive?.contentOrNull ?: return null
                return StreamItem.InteractiveArtifact(
                    id = id,
                    title = obj["title"]?.jsonPrimitive?.contentOrNull
                        ?: localizedText("Interactive canvas", "交互画布"),
                    kind = kind, htmlContent = html, filePath = obj["path"]?.jsonPrimitive?.contentOrNull,
                )
            }
            "look" -> {
                // Missing verdict defaults to "nod" and a missing author to a fixed vendor string.
                val verdict = obj["verdict"]?.jsonPrimitive?.contentOrNull ?: "nod"
                val quote = obj["quote"] as? JsonObject
                return StreamItem.LookVerdict(
                    id = id, verdict = verdict, quote = quote?.get("text")?.jsonPrimitive?.contentOrNull,
                    byVendor = obj["by"]?.jsonPrimitive?.contentOrNull ?: "claude",
                )
            }
            "chat_card" -> {
                val chat = obj["chat"] as? JsonObject ?: obj
                val title = chat["title"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
                val resolution = chat["resolution"]?.jsonPrimitive?.contentOrNull?.trim()
                // Empty parts are removed before joining, so title "Fix" with resolution "merged"
                // gives "Fix · merged", and a blank title with "merged" gives just "merged".
                val text = listOf(title, resolution ?: "").filter { it.isNotEmpty() }.joinToString(" · ")
                if (text.isEmpty()) return null
                return StreamItem.SystemEvent(id = id, text = text, at = obj["at"]?.jsonPrimitive?.contentOrNull)
            }
            // Kinds that are never shown in the stream.
            "earlier", "card", "other" -> return null
            else -> {
                // Unknown kinds fall back to plain prose when they carry text.
                val text = obj["text_md"]?.jsonPrimitive?.contentOrNull
                    ?: obj["text"]?.jsonPrimitive?.contentOrNull
                // Fallback prose carries only id and markdown, so timestamps and images on unknown
                // kinds are ignored.
                return if (text != null && text.isNotBlank()) StreamItem.AssistantProse(id = id, markdown = text) else null
            }
        }
    }

    /** Full snapshot when `items` present, else applies `ops` to the previous raw items of the same live id. */
    fun applyTailUpdate(prev: SessionStreamState, tailObj: JsonObject): SessionStreamState {
        // A missing live_id keeps the previous one, so an update without it is treated as
        // continuing the same live turn.
        val liveId = tailObj["live_id"]?.jsonPrimitive?.contentOrNull ?: prev.tailLiveId
        // A missing rev advances by one, for example from 7 to 8.
        val rev = tailObj["rev"]?.jsonPrimitive?.longOrNull ?: (prev.tailRev + 1)
        val after = tailObj["after"]?.jsonPrimitive?.contentOrNull ?: prev.tailAfterTurn

        val itemsArr = tailObj["items"] as? JsonArray
        // A full items array always wins; a changed live id without items starts from an empty
        // list, and otherwise the previous items are copied so edits do not touch prev.
        val newRaw: MutableList<JsonObject> = when {
            itemsArr != null -> itemsArr.mapNotNull { it as? JsonObject }.toMutableList()
            liveId != prev.tailLiveId -> mutableListOf()
            else -> prev.tailRawItems.toMutableList()
        }
        // Ops apply only as edits to the same live turn; with a full snapshot or a new live id any
        // ops are ignored.
        if (itemsArr == null && liveId == prev.tailLiveId) {
            val ops = (tailObj["ops"] as? JsonArray) ?: emptyList()
            for (opEl in ops) {
                val op = opEl as? JsonObject ?: continue
                // An op without an "op" name is skipped, and unknown op names fall through the
                // when without effect.
                when (op["op"]?.jsonPrimitive?.contentOrNull ?: continue) {
                    "text_delta" -> {
                        // Without an index the delta targets the last item; on an empty list that
                        // gives -1, which the range check below rejects.
                        val index = op["index"]?.jsonPrimitive?.intOrNull ?: (newRaw.size - 1)
                        val delta = op["delta"]?.jsonPrimitive?.contentOrNull ?: ""
                        if (index in 0 until newRaw.size) {
                            val cur = newRaw[index]
                            val curText = cur["text"]?.jsonPrimitive?.contentOrNull ?: ""
                            // JsonObject is immutable, so the item is rebuilt with the appended
                            // text; a missing "text" is treated as "", so the first delta creates
                            // it.
                            newRaw[index] = JsonObject(cur.toMutableMap().apply { this["text"] = JsonPrimitive(curText + delta) })
                        }
                    }
                    "append", "push" -> (op["item"] as? JsonObject)?.let { newRaw.add(it) }
                    "set", "replace" -> {
                        val index = op["index"]?.jsonPrimitive?.intOrNull
                        val item = op["item"] as? JsonObject
                        if (index != null && item != null) {
                            when {
                                // An in-range index replaces the item, an index equal to the size
                                // appends, and any other index is ignored, so gaps never form.
                                index in 0 until newRaw.size -> newRaw[index] = item
                                index == newRaw.size -> newRaw.add(item)
                            }
                        }
                    }
                }
            }
        }

        // An absent queue keeps the previous one, while an empty array clears it, since
        // parseQueueItems returns null only for a missing array.
        val queue = parseQueueItems(tailObj["queue"] as? JsonArray) ?: prev.queue
        // queue_paused likewise keeps its previous value unless the update states it explicitly.
        val queuePaused = tailObj["queue_paused"]?.jsonPrimitive?.booleanOrNull ?: prev.queuePaused
        return prev.copy(
            tailLiveId = liveId, tailRev = rev, tailAfterTurn = after,
            tailRawItems = newRaw, queue = queue, queuePaused = queuePaused,
        )
    }

    /** Replace-the-whole-queue parse; null arr ⇒ caller keeps current queue. */
    fun parseQueueItems(arr: JsonArray?): List<QueuedMessageItem>? {
        if (arr == null) return null
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Entries lacking an id or text are dropped; delivery, at and from may be null.
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val text = o["text"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            QueuedMessageItem(
                id = id, text = text,
                delivery = o["delivery"]?.jsonPrimitive?.contentOrNull,
                at = o["at"]?.jsonPrimitive?.contentOrNull,
                from = o["from"]?.jsonPrimitive?.contentOrNull,
            )
        }
    }
}
