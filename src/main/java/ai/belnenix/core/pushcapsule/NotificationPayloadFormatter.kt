/*
 * Turns push data and decrypted JSON into LiveCapsuleManager.CapsuleState values. The two extract
 * methods pull routing fields and the sealed 'z' and 'env' strings out of a raw push without
 * decrypting anything. parseLockcardPlainJson and parseDecodedWireFrame take decrypted JSON and
 * choose a formatter by its shape. formatCardJson builds 'card' states with titles, detail text
 * and action labels, and formatRowJson maps a row to 'running', 'failed' or 'completed'. Private
 * helpers supply localized labels, vendor names and line trimming, and the object holds no mutable
 * state, so calls may come in any order.
 */
package ai.belnenix.core.pushcapsule

import ai.belnenix.core.nativebridge.BelnenixCryptoBridge
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.TurnFactsInfo
import ai.belnenix.core.store.vendorDisplayName
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Formatting helpers that turn decrypted Belnenix payloads into Live Capsule state.
 */
object NotificationPayloadFormatter {

    // Stop kinds that mark a finished row as interrupted rather than completed.
    private val ABNORMAL_STOP_KINDS = setOf(
        "error", "failed", "rate_limited", "quota", "auth", "network", "disconnected", "crashed", "bad_model",
    )

    /**
     * Result of the push extractors. kind always has a value, and each other field is null when
     * its key is absent; sealedZ and envelopeJson are carried as raw strings and nothing here
     * decrypts them.
     */
    data class ExtractedPushFields(
        val kind: String,
        val event: String?,
        val requestId: String?,
        val fallbackBody: String?,
        val sealedZ: String?,
        val envelopeJson: String?,
    )

    /** Parse push fields from a raw JSON string. */
    fun extractPushFieldsFromJson(rawJson: String): ExtractedPushFields? {
        if (rawJson.isBlank()) return null

        // Invalid JSON and JSON whose root is not an object both become null, because runCatching
        // catches the parse or jsonObject failure instead of letting it escape.
        val obj = runCatching {
            BelnenixCryptoBridge.json.parseToJsonElement(rawJson).jsonObject
        }.getOrNull() ?: return null

        return extractPushFieldsFromObject(obj)
    }

    /** Parse push fields from a JsonObject. */
    fun extractPushFieldsFromObject(obj: JsonObject): ExtractedPushFields {
        // The "kind" key wins, then "belnenix". A push with neither is treated as "permission".
        val kind = obj["kind"]?.jsonPrimitive?.contentOrNull
            ?: obj["belnenix"]?.jsonPrimitive?.contentOrNull
            ?: "permission"
        // Each of these is null when the key is missing or holds JSON null, since contentOrNull
        // returns null for JsonNull.
        val event = obj["event"]?.jsonPrimitive?.contentOrNull
        val requestId = obj["request_id"]?.jsonPrimitive?.contentOrNull
        val fallbackBody = obj["body"]?.jsonPrimitive?.contentOrNull

        // Direct "z"
        val directZ = (obj["z"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

        // "state.z" or state as string containing "z"
        val stateZ: String? = when (val s = obj["state"]) {
            is JsonObject -> (s["z"] as? JsonPrimitive)?.contentOrNull
            is JsonPrimitive -> {
                // A string-valued state is parsed only when it starts with '{'. For example, state
                // = "{\"z\":\"abc\"}" yields "abc", and a failed nested parse gives null rather
                // than throwing.
                val raw = s.contentOrNull ?: ""
                if (raw.startsWith("{")) {
                    runCatching {
                        val nested = BelnenixCryptoBridge.json.parseToJsonElement(raw).jsonObject
                        nested["z"]?.jsonPrimitive?.contentOrNull
                    }.getOrNull()
                } else null
            }
            else -> null
        }

        // directZ wins over stateZ, and a blank stateZ becomes null, so sealedZ is either a
        // non-blank string or null. Example: z = "" and state.z = "q" gives "q", because takeIf
        // already turned the blank directZ into null.
        val sealedZ = directZ?.ifBlank { null } ?: stateZ?.ifBlank { null }

        // Envelope / "env"
        val envJson: String? = when (val e = obj["env"]) {
            is JsonObject -> e.toString()
            is JsonPrimitive -> if (e.contentOrNull?.startsWith("{") == true) e.contentOrNull else null
            else -> null
        }

        // envelopeJson holds either the serialized 'env' object or an 'env' string that starts
        // with '{'. It is not parsed here, so malformed text passes through unchanged.
        return ExtractedPushFields(
            kind = kind,
            event = event,
            requestId = requestId,
            fallbackBody = fallbackBody,
            sealedZ = sealedZ,
            envelopeJson = envJson,
        )
    }

    /**
     * Parse a decrypted plaintext lockcard JSON string.
     */
    fun parseLockcardPlainJson(plainJson: String): LiveCapsuleManager.CapsuleState? {
        // Invalid JSON or a root that is not an object returns null instead of throwing.
        val obj = runCatching {
            BelnenixCryptoBridge.json.parseToJsonElement(plainJson).jsonObject
        }.getOrNull() ?: return null

        // Shape decides the formatter in a fixed order: a 'card' object wins over a 'row' object,
        // and only a payload with neither falls through to the flat fields below.
        val card = obj["card"] as? JsonObject
        if (card != null) return formatCardJson(card)

        val row = obj["row"] as? JsonObject
        if (row != null) {
            // A missing or non-boolean 'done' counts as false, so the row's own status.state
            // decides whether it shows as running.
            val done = obj["done"] as? JsonPrimitive
            return formatRowJson(row, explicitDone = done?.booleanOrNull ?: false)
        }

        // Lightweight fields: mode, title, subtitle, summary, risk, vendor, session_id, request_id
        val mode = obj["mode"]?.jsonPrimitive?.contentOrNull ?: "running"
        val title = obj["title"]?.jsonPrimitive?.contentOrNull ?: "Belnenix"
        // subtitle falls back from 'subtitle' to 'summary' to a tap hint, and the same text is
        // reused as bigText.
        val subtitle = obj["subtitle"]?.jsonPrimitive?.contentOrNull
            ?: obj["summary"]?.jsonPrimitive?.contentOrNull
            ?: localizedText("Tap to view details", "点击查看详情")
        val risk = obj["risk"]?.jsonPrimitive?.contentOrNull
        // Only the exact string "high" sets high risk; "HIGH" or "medium" do not.
        val isHighRisk = risk == "high"
        val vendor = obj["vendor"]?.jsonPrimitive?.contentOrNull ?: "belnenix"
        // The chip is chosen from mode. Any unlisted mode, including the default 'running', shows
        // Running, and risk only matters when mode is 'card'.
        val statusText = when {
            mode == "card" && isHighRisk -> localizedText("High Risk", "高风险待确认")
            mode == "card" -> localizedText("Needs You", "等你拍板")
            mode == "failed" -> localizedText("Interrupted", "异常中断")
            mode == "completed" -> localizedText("Completed", "已完成")
            else -> localizedText("Running", "进行中")
        }
        // Unlike formatCardJson, this path sets no action labels or card kind, and request_id is
        // stored as cardId.
        return LiveCapsuleManager.CapsuleState(
            mode = mode,
            title = title,
            subtitle = subtitle,
            shortChip = statusText,
            bigText = subtitle,
            vendor = vendor,
            highRisk = isHighRisk,
            sessionId = obj["session_id"]?.jsonPrimitive?.contentOrNull,
            cardId = obj["request_id"]?.jsonPrimitive?.contentOrNull,
        )
    }

    /**
     * Parse a decoded wire frame JSON fragment and return a CapsuleState if applicable.
     */
    fun parseDecodedWireFrame(frame: JsonObject): LiveCapsuleManager.CapsuleState? {
        // A frame without a string 'verb' or without an object 'body' yields null.
        val verb = frame["verb"]?.jsonPrimitive?.contentOrNull ?: return null
        val body = frame["body"] as? JsonObject ?: return null
        return when (verb) {
            "card" -> formatCardJson(body)
            "rows" -> {
                // Only the first entry of body.rows is formatted; an empty array or a first entry
                // that is not an object gives null.
                val first = (body["rows"] as? JsonArray)?.firstOrNull() as? JsonObject
                    ?: return null
                // Passing explicitDone = true means the row can never come back as 'running'. It
                // becomes 'failed' or 'completed' depending on stop.kind.
                formatRowJson(first, explicitDone = true)
            }
            else -> null
        }
    }

    // ---- Card formatting ----

    fun formatCardJson(
        json: JsonObject,
        sessionTitle: String? = null,
    ): LiveCapsuleManager.CapsuleState {
        val id = json["id"]?.jsonPrimitive?.contentOrNull
        val sessionId = json["session_id"]?.jsonPrimitive?.contentOrNull
        // A missing vendor defaults to 'claude', which shortVendorName shows as Claude;
        // formatRowJson uses the same default.
        val vendor = json["vendor"]?.jsonPrimitive?.contentOrNull ?: "claude"
        val kind = json["kind"]?.jsonPrimitive?.contentOrNull ?: "permission"
        // kind and ask both default to 'permission'. ask drives the 'admit' and 'setting'
        // branches, and kind drives the question and plan branches.
        val ask = json["ask"]?.jsonPrimitive?.contentOrNull ?: "permission"
        val risk = json["risk"]?.jsonPrimitive?.contentOrNull
        val isHighRisk = risk == "high"
        val toolName = json["tool_name"]?.jsonPrimitive?.contentOrNull
        val subject = json["subject"]?.jsonPrimitive?.contentOrNull
        // impact is trimmed and turned into an empty string when absent, so buildCardDetailText
        // can test it with ifEmpty.
        val impact = json["impact"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val riskReason = json["risk_reason"]?.jsonPrimitive?.contentOrNull

        val where = json["where"] as? JsonObject
        val whereName = where?.get("name")?.jsonPrimitive?.contentOrNull?.trim().orEmpty()

        val body = json["body"] as? JsonObject

        val vendorName = shortVendorName(vendor)
        // Example: vendor 'claude' with where.name 'api' gives 'Claude · api'; a missing or blank
        // name leaves just 'Claude'.
        val vendorLabel = if (whereName.isNotEmpty()) "$vendorName · $whereName" else vendorName
        val askLabel = cardAskLabel(kind, ask, toolName)

        val sessionTitleTrimmed = sessionTitle?.trim().orEmpty()
        val title: String
        val subtitle: String

        // A caller-given session title is used only when it is non-blank and differs from the
        // vendor label. Example: ' Fix login ' on a high-risk card gives title 'Fix login'. Its
        // subtitle is built from vendorName, so the where name is dropped.
        if (sessionTitleTrimmed.isNotEmpty() && sessionTitleTrimmed != vendorLabel) {
            title = sessionTitleTrimmed
            subtitle = if (isHighRisk) {
                localizedText(
                    "High Risk · $vendorName · $askLabel",
                    "高风险 · $vendorName · $askLabel",
                )
            } else {
                "$vendorLabel · $askLabel"
            }
        } else {
            // Without a usable session title the vendor label becomes the title. In the subtitle,
            // admit requests take priority over high risk.
            title = vendorLabel
            subtitle = when {
                ask == "admit" ->
                    localizedText("New device request", "新设备申请加入")
                isHighRisk ->
                    localizedText("High Risk · $askLabel", "高风险 · $askLabel")
                else -> askLabel
            }
        }

        // detail text
        val detailText = buildCardDetailText(
            kind, ask, isHighRisk, subject, impact, riskReason, body, askLabel,
        )

        // cardKind folds everything that is not admit, question or plan into 'permission'. ask
        // 'admit' wins even when kind is 'question'.
        val notificationKind = when {
            ask == "admit" -> "admit"
            kind == "question" -> "question"
            kind == "plan" -> "plan"
            else -> "permission"
        }

        // Order matters: admit is checked first, then high risk, so a high-risk question shows
        // High Risk rather than Question.
        val status = when {
            ask == "admit" -> localizedText("Add device", "设备加入")
            isHighRisk -> localizedText("High Risk", "高风险待确认")
            kind == "question" -> localizedText("Question", "有个问题")
            kind == "plan" -> localizedText("Plan to review", "计划待阅")
            else -> localizedText("Needs You", "等你拍板")
        }

        // Tool matching is a case-insensitive substring test, so 'BashTool' hits the first branch.
        // The English text is 'Allow' in every branch; only the Chinese text differs.
        val primaryActionTitle = when {
            kind == "plan" -> localizedText("Approve plan", "就这么做")
            toolName?.containsAnyOf(true, "bash", "shell", "terminal") == true ->
                localizedText("Allow", "允许运行")
            toolName?.containsAnyOf(true, "edit", "write") == true ->
                localizedText("Allow", "允许修改")
            else -> localizedText("Allow", "允许一次")
        }

        val secondaryActionTitle = when {
            kind == "plan" -> localizedText("Revise", "再改改")
            kind == "question" -> localizedText("Dismiss", "先不答")
            else -> localizedText("Deny", "拦下")
        }

        // The deny and reply labels depend on kind only; ask plays no part in them.
        val replyActionTitle = if (kind == "question") {
            localizedText("Answer", "直接回答")
        } else {
            localizedText("Reply", "说一句")
        }

        // mode is always 'card' on this path, and the three labels come from the kind and tool
        // choices above.
        return LiveCapsuleManager.CapsuleState(
            mode = "card",
            title = title,
            subtitle = subtitle,
            shortChip = status,
            bigText = detailText,
            vendor = vendor,
            cardKind = notificationKind,
            cardAsk = ask,
            highRisk = isHighRisk,
            sessionId = sessionId,
            cardId = id,
            allowLabel = primaryActionTitle,
            denyLabel = secondaryActionTitle,
            replyLabel = replyActionTitle,
        )
    }

    /**
     * Builds bigText for a card. The checks run in a fixed order: admit, question, plan, then
     * command or subject. Each earlier match returns, so an admit card never shows its command.
     */
    private fun buildCardDetailText(
        kind: String,
        ask: String,
        isHighRisk: Boolean,
        subject: String?,
        impact: String,
        riskReason: String?,
        body: JsonObject?,
        askLabel: String,
    ): String {
        if (ask == "admit") {
            return localizedText(
                "Open Belnenix and compare the device fingerprints.",
                "请打开 Belnenix 核对四组安全指纹后确认",
            )
        }

        if (kind == "question") {
            // Only the first question and at most its first three non-blank option labels are
            // shown.
            val questions = body?.get("questions") as? JsonArray
            val first = questions?.firstOrNull() as? JsonObject
            val questionText = first?.get("question")?.jsonPrimitive?.contentOrNull ?: subject.orEmpty()
            // Subject is the fallback when there is no question text. Example: a 200-character
            // question becomes 119 characters plus '…'.
            val questionLine = questionText.singleLine(maxChars = 120)

            val options = (first?.get("options") as? JsonArray)
                ?.mapNotNull { (it as? JsonObject)?.get("label")?.jsonPrimitive?.contentOrNull?.trim() }
                ?.filter { it.isNotEmpty() }
                ?.take(3)
                ?: emptyList()
            val optionsLine = if (options.isNotEmpty()) {
                localizedText("Options: ${options.joinToString(" / ")}", "可选：${options.joinToString(" / ")}")
            } else ""

            // Empty parts are dropped before joining, so a question with no options gives a single
            // line. If both parts are empty, the tap hint is returned.
            val result = listOf(questionLine, optionsLine).filter { it.isNotEmpty() }.joinToString("\n")
            return result.ifEmpty {
                localizedText("Tap to view and answer the question", "点开查看问题并作答")
            }
        }

        if (kind == "plan") {
            val planText = body?.get("plan_md")?.jsonPrimitive?.contentOrNull.orEmpty()
            // The plan is scanned with an empty title, so no line is skipped as a title repeat.
            // Subject, cut to 130 characters, is used only when no meaningful line is found.
            val line = planText.firstMeaningfulLine("")
                ?: subject.orEmpty().singleLine(maxChars = 130)
            return line.ifEmpty {
                localizedText("The plan is ready. Tap for details.", "计划已就绪，点开查看详情")
            }
        }

        val command = body?.get("command")?.jsonPrimitive?.contentOrNull?.trim()
        // A non-empty command gets the '❯ ' prefix and wins over subject. A command of only
        // whitespace is trimmed to empty and skipped.
        val commandLine = when {
            !command.isNullOrEmpty() -> "❯ ${command.singleLine(maxChars = 120)}"
            !subject.isNullOrBlank() -> subject.singleLine(maxChars = 120)
            else -> ""
        }

        if (isHighRisk) {
            // Impact is preferred. An empty impact falls back to the reason label, whose default
            // branch covers unknown or null reasons, so this second line is never empty.
            val impactOrReason = impact.ifEmpty { riskReasonLabel(riskReason) }
            return listOf(commandLine, impactOrReason)
                .filter { it.isNotEmpty() }
                .joinToString("\n")
                .ifEmpty { askLabel }
        }

        // Normal-risk cards show only the command or subject line, and otherwise the ask label.
        return commandLine.ifEmpty { askLabel }
    }

    // ---- Row formatting ----

    fun formatRowJson(
        row: JsonObject,
        explicitDone: Boolean,
    ): LiveCapsuleManager.CapsuleState {
        val id = row["id"]?.jsonPrimitive?.contentOrNull
        val vendor = row["vendor"]?.jsonPrimitive?.contentOrNull ?: "claude"
        val title = row["title"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
        val where = row["where"] as? JsonObject
        val whereName = where?.get("name")?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        val status = row["status"] as? JsonObject
        // A missing status state counts as 'idle', so only an explicit "running" can produce a
        // running capsule.
        val statusState = status?.get("state")?.jsonPrimitive?.contentOrNull ?: "idle"
        val bot = row["bot"] as? JsonObject
        val botColor = bot?.get("color")?.jsonPrimitive?.contentOrNull

        val vendorName = shortVendorName(vendor)
        val vendorLabel = if (whereName.isNotEmpty()) "$vendorName · $whereName" else vendorName
        val displayTitle = title.ifEmpty { vendorLabel }
        // An empty title falls back to the vendor label. When the shown title is just the vendor
        // label or name, the subtitles below avoid repeating it.
        val isTitleImplicitVendorLabel = displayTitle == vendorLabel || displayTitle == vendorName

        // stop info
        val stop = row["stop"] as? JsonObject
        // A missing stop kind becomes "", which is not in ABNORMAL_STOP_KINDS, so such a finished
        // row is shown as completed.
        val stopKind = stop?.get("kind")?.jsonPrimitive?.contentOrNull ?: ""

        val isRunning = !explicitDone && statusState == "running"
        // A running row is never abnormal. Example: state 'running' with stop kind 'network' is
        // running when explicitDone is false, but failed when it is true.
        val isAbnormal = !isRunning && ABNORMAL_STOP_KINDS.contains(stopKind)

        val turnFacts = row["facts"] as? JsonObject
        // Missing or mistyped facts default to 0 or false, while tests and build stay null. The
        // summary wording itself comes from TurnFactsInfo.summaryLine.
        val turnFactsSummary = if (turnFacts != null) {
            TurnFactsInfo(
                edited = turnFacts["edited"]?.jsonPrimitive?.intOrNull ?: 0,
                commands = turnFacts["commands"]?.jsonPrimitive?.intOrNull ?: 0,
                lastFailed = turnFacts["last_failed"]?.jsonPrimitive?.booleanOrNull ?: false,
                tests = turnFacts["tests"]?.jsonPrimitive?.booleanOrNull,
                build = turnFacts["build"]?.jsonPrimitive?.booleanOrNull,
            ).summaryLine()
        } else ""

        if (isRunning) {
            // activity cmd_short
            val activity = row["activity"] as? JsonObject
            val cmdShort = activity?.get("cmd_short")?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            val lastStep = row["last_step"] as? JsonObject
            // A last_step text that is present but blank trims to "" and does not fall through to
            // subject, so the default working message is used.
            val lastStepText = lastStep?.get("text")?.jsonPrimitive?.contentOrNull?.trim()
                ?: lastStep?.get("subject")?.jsonPrimitive?.contentOrNull?.trim().orEmpty()

            // cmd_short wins over the last-step text, and either one is cut to 110 characters.
            val detail = when {
                cmdShort.isNotEmpty() ->
                    "❯ ${cmdShort.singleLine(maxChars = 110)}"
                lastStepText.isNotEmpty() ->
                    lastStepText.singleLine(maxChars = 110)
                else -> localizedText("Working on this task", "正在执行本轮任务")
            }

            // When the title already names the vendor, the subtitle says Running instead of
            // repeating it.
            val subtitle = if (isTitleImplicitVendorLabel)
                localizedText("Running", "进行中")
            else vendorLabel

            // The row id is reused as sessionId, and no risk flag or labels are set for running
            // rows.
            return LiveCapsuleManager.CapsuleState(
                mode = "running",
                title = displayTitle,
                subtitle = subtitle,
                shortChip = localizedText("Running", "进行中"),
                bigText = detail,
                vendor = vendor,
                botColor = botColor,
                sessionId = id,
            )
        }

        if (isAbnormal) {
            val stopDetail = stop?.get("detail")?.jsonPrimitive?.contentOrNull
            // Example: stop kind 'quota' with detail 'limit 5h' gives bigText '<quota label> ·
            // limit 5h'.
            val failureText = stopLabel(stopKind, stopDetail)
            // Null entries are dropped before the join with ' · ': the vendor label is left out
            // for implicit titles, and the facts summary is left out when empty.
            val subtitle = listOfNotNull(
                localizedText("Interrupted", "异常中断"),
                if (isTitleImplicitVendorLabel) null else vendorLabel,
                turnFactsSummary.ifEmpty { null },
            ).joinToString(" · ")

            return LiveCapsuleManager.CapsuleState(
                mode = "failed",
                title = displayTitle,
                subtitle = subtitle,
                shortChip = localizedText("Interrupted", "异常中断"),
                bigText = failureText,
                vendor = vendor,
                botColor = botColor,
                highRisk = false,
                sessionId = id,
            )
        }

        // completed
        val said = row["said"] as? JsonObject
        val saidText = said?.get("text")?.jsonPrimitive?.contentOrNull
        // Lines equal to the title are skipped. A null result, for example when 'said' is missing,
        // falls back to the ready-for-review text.
        val bodyText = (saidText ?: "").firstMeaningfulLine(displayTitle)
            ?: localizedText("Finished and ready for review", "这一轮已完成，等你过目")

        // Ids starting with 'rv-m-' or 'rv-run-' take their own subtitle branch, which is checked
        // before the title checks.
        val isAutoReview = id?.startsWith("rv-m-") == true || id?.startsWith("rv-run-") == true
        // Subtitle order: prefixed ids show the facts or a fixed latest-update line. A distinct
        // title shows 'vendorName · facts' or 'vendorLabel · Completed'. An implicit vendor title
        // shows the facts or just Completed.
        val subtitle = when {
            isAutoReview -> turnFactsSummary.ifEmpty {
                localizedText("Belnenix · Latest update", "Belnenix · 最新进展")
            }
            !isTitleImplicitVendorLabel && turnFactsSummary.isNotEmpty() ->
                "$vendorName · $turnFactsSummary"
            !isTitleImplicitVendorLabel ->
                localizedText("$vendorLabel · Completed", "$vendorLabel · 已完成")
            else -> turnFactsSummary.ifEmpty {
                localizedText("Completed", "已完成")
            }
        }

        return LiveCapsuleManager.CapsuleState(
            mode = "completed",
            title = displayTitle,
            subtitle = subtitle,
            shortChip = localizedText("Completed", "已完成"),
            bigText = bodyText,
            vendor = vendor,
            botColor = botColor,
            sessionId = id,
        )
    }

    // ---- Label helpers ----

    private fun cardAskLabel(kind: String, ask: String, toolName: String?): String {
        // Ask checks come before kind checks, and tool checks run only for other cards.
        if (ask == "admit") return localizedText("A new device wants to connect", "有一台新设备想加入")
        if (ask == "setting") return localizedText("Wants to change a setting", "想修改一项设置")
        if (kind == "question") return localizedText("Has a question for you", "有个问题问你")
        if (kind == "plan") return localizedText("Has a plan for you to review", "拿出了一份计划")
        // The tool is lowercased first, so the ignoreCase = false matches below are still
        // case-insensitive.
        val tool = toolName?.lowercase() ?: ""
        return when {
            // Branch order settles overlaps: 'write_command' matches the command branch before the
            // edit branch.
            tool.containsAnyOf(false, "bash", "shell", "terminal", "command") ->
                localizedText("Wants to run a command", "想跑一条命令")
            tool.containsAnyOf(false, "edit", "write", "replace") ->
                localizedText("Wants to edit a file", "想修改文件")
            tool.containsAnyOf(false, "delete", "remove") ->
                localizedText("Wants to delete a file", "想删除文件")
            tool.containsAnyOf(false, "mcp") ->
                localizedText("Wants to call an external tool", "想调用外部工具")
            else -> localizedText("Needs your approval", "在等你放行")
        }
    }

    /**
     * Several reason codes share one label, and null or unknown codes get the generic unlock
     * prompt.
     */
    private fun riskReasonLabel(reason: String?): String = when (reason) {
        "external", "send" -> localizedText("Sends content externally or changes a sensitive path", "涉及对外发送或修改敏感路径")
        "privilege", "sudo", "money" -> localizedText("Elevates permissions or incurs a cost", "涉及提权或外部费用操作")
        "delete" -> localizedText("Deletes files outside temporary storage", "涉及删除非临时文件")
        "remote", "push" -> localizedText("Pushes changes or publishes externally", "涉及远端推送或对外发布")
        else -> localizedText("Unlock and verify to confirm this high-risk action", "高风险操作需解锁当面确认")
    }

    private fun stopLabel(kind: String, detail: String?): String {
        // The detail is trimmed, and an empty detail becomes null so only the label is returned.
        val safeDetail = detail?.trim()?.takeIf { it.isNotEmpty() }
        val label = when (kind) {
            "rate_limited" -> localizedText("Paused because the service reached its request limit", "触发接口限流，已暂停")
            "disconnected", "network" -> localizedText("The network connection was interrupted", "网络连接中断，已停在半路")
            "auth" -> localizedText("Sign-in expired. Sign in again.", "登录或鉴权失效，需要处理")
            "quota" -> localizedText("Usage limit reached. Wait or switch models.", "额度已用尽，等待恢复或切换模型")
            "bad_model" -> localizedText("The selected model is unavailable", "所选模型不可用")
            else -> localizedText("The run was interrupted by an error", "执行遇到异常中断")
        }
        // A detail equal to the label, ignoring case, is left out. Any other detail has its first
        // line cut to 90 characters and appended after ' · '.
        return if (safeDetail != null && !safeDetail.equals(label, ignoreCase = true)) {
            "$label · ${safeDetail.singleLine(maxChars = 90)}"
        } else label
    }

    /**
     * Only four raw values get fixed names, matched case-insensitively through lowercase(). All
     * others go to vendorDisplayName.
     */
    private fun shortVendorName(vendor: String): String = when (vendor.lowercase()) {
        "claude", "claude-desktop" -> "Claude"
        "belnenix", "own" -> "Belnenix"
        else -> vendorDisplayName(vendor)
    }

    private fun String.singleLine(maxChars: Int): String {
        val line = lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
        // Only the first non-blank trimmed line is kept. Example: with maxChars 120, a
        // 130-character line becomes 119 characters plus '…', 120 in all; empty input gives "".
        return if (line.length > maxChars) line.take(maxChars - 1) + "…" else line
    }

    // First meaningful markdown line outside code fences, skipping headings, tables and short labels.
    private fun String.firstMeaningfulLine(title: String): String? {
        var inFence = false
        for (raw in lineSequence()) {
            val trimmed = raw.trim()
            // A line opening with ``` or ~~~ toggles the fence state, and the marker line itself
            // is skipped. Both markers share one flag.
            if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) { inFence = !inFence; continue }
            if (inFence) continue
            if (trimmed.isEmpty()) continue
            // Table rows, headings of one to six '#' followed by a space, and bold-only labels
            // such as '**Steps:**' are skipped.
            if (trimmed.startsWith("|")) continue
            if (trimmed.matches(Regex("^#{1,6}\\s+.*"))) continue
            if (trimmed.matches(Regex("^\\*\\*[^*]+\\*\\*\\s*[:：]?$"))) continue
            // List and quote markers, bold markers and backticks are removed. For example, '- `npm
            // test`' becomes 'npm test'.
            val clean = trimmed
                .replace(Regex("^[-*>+]\\s+"), "")
                .replace("**", "")
                .replace("`", "")
                .trim()
            if (clean.isEmpty()) continue
            if (clean == title) continue
            // Short labels of up to 16 characters ending in a colon, such as 'Note:', are skipped.
            if (clean.length <= 16 && (clean.endsWith(":") || clean.endsWith("："))) continue
            // Example: a 200-character line becomes 139 characters plus '…', 140 in all.
            return if (clean.length > 140) clean.take(139) + "…" else clean
        }
        // Returning null lets callers substitute their own fallback text.
        return null
    }

    /**
     * A null receiver gives false, and callers pass ignoreCase explicitly.
     */
    private fun String?.containsAnyOf(ignoreCase: Boolean, vararg options: String): Boolean =
        options.any { this?.contains(it, ignoreCase) == true }
}
