/*
 * Supplies a fixed set of sample data for the app's screens: machines, session rows, pending
 * permission cards, per-session message streams, matters, a persona projection, compute sources
 * and usage statistics. DemoSeed holds no mutable state, and its functions can be called in any
 * order. Each call builds new collections from literals; only defaultClaudeCatalog is a single
 * instance shared by the rows that reference it. The functions are linked by string ids, not
 * object references. The session ids made in rows() reappear in cards(), streams(), matters(),
 * projection() and the heavy-session rows of stats(), so renaming a session means editing every
 * one of those places. User-facing strings go through localizedText with an English text first and
 * a Chinese text second.
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 演示数据：机器、会话、审批卡片、消息流、事项、画像、算力源与用量统计。 */
object DemoSeed {

    /**
     * One catalog object, built once when DemoSeed is first used. It is handed by reference to the
     * ModelStateView of both the s-android-flagship and s-relay-push rows, so any edit here shows
     * in both sessions. Each row's EffectiveModelView id must equal an entry id here:
     * s-android-flagship points at the first entry and s-relay-push at the second. Both entries
     * expose one parameter, effort, with the same three values; in each ModelParamValue the first
     * argument is the value id and the second its label. Each default must be one of those value
     * ids: high for the first entry and medium for the second.
     */
    private val defaultClaudeCatalog = ModelCatalogState(
        vendor = "claude",
        health = "ok",
        apply = "immediate",
        models = listOf(
            ModelEntryItem(
                id = "claude-opus-4-6",
                name = "Claude Opus 4.6",
                short = "Opus 4.6",
                params = listOf(
                    ModelParamDef(
                        id = "effort",
                        label = localizedText("Reasoning effort", "思考强度"),
                        default = "high",
                        values = listOf(
                            ModelParamValue("low", localizedText("Low", "轻快")),
                            ModelParamValue("medium", localizedText("Medium", "均衡")),
                            ModelParamValue("high", localizedText("High", "深入")),
                        ),
                    ),
                ),
            ),
            ModelEntryItem(
                id = "claude-sonnet-4-6",
                name = "Claude Sonnet 4.6",
                short = "Sonnet 4.6",
                params = listOf(
                    ModelParamDef(
                        id = "effort",
                        label = localizedText("Reasoning effort", "思考强度"),
                        default = "medium",
                        values = listOf(
                            ModelParamValue("low", localizedText("Low", "轻快")),
                            ModelParamValue("medium", localizedText("Medium", "均衡")),
                            ModelParamValue("high", localizedText("High", "深入")),
                        ),
                    ),
                ),
            ),
        ),
    )

    /**
     * Returns two machines, both with role desk and the same version string. The first fills in
     * every optional part: four vendor statuses, a GrokLinkInfo in state up with one account
     * marked active, and one IM bot in state online. Only two of its vendor statuses carry a
     * VendorQuotaInfo. Each of those has two windows, labelled 5h and 7d, whose usedPct values are
     * whole-number percentages; for example, 42 and 28 for the first. The other two vendors report
     * a ready state without any quota. The second machine passes only id, name, role, version and
     * a presence state of unknown, so all its other fields fall back to the MachineInfo
     * constructor defaults.
     */
    fun machines(): List<MachineInfo> = listOf(
        MachineInfo(
            id = "desk-studio",
            name = localizedText("Mac Studio · Study", "Mac Studio · 书房"),
            role = "desk",
            version = "0.3.4",
            presence = PresenceInfo(state = "away"),
            lan = listOf("192.168.1.18:7718"),
            vendors = listOf(
                VendorStatus(vendor = "claude", attached = true, state = "ready",
                    quota = VendorQuotaInfo(
                        plan = "Max",
                        windows = listOf(QuotaWindowInfo(label = "5h", usedPct = 42), QuotaWindowInfo(label = "7d", usedPct = 28)),
                    )),
                VendorStatus(vendor = "cursor", attached = true, state = "ready"),
                VendorStatus(vendor = "codex", attached = true, state = "ready",
                    quota = VendorQuotaInfo(plan = "Pro",
                        windows = listOf(QuotaWindowInfo(label = "5h", usedPct = 19), QuotaWindowInfo(label = "7d", usedPct = 12)))),
                VendorStatus(vendor = "antigravity", attached = true, state = "ready"),
            ),
            grok = GrokLinkInfo(
                state = "up",
                accounts = listOf(GrokAccountInfo(id = "acc-1", label = "dev…@mail.example", active = true)),
            ),
            im = listOf(
                ImBotInfo(
                    id = "feishu-1",
                    platform = "feishu",
                    name = localizedText("Feishu engineering assistant", "研发飞书专员"),
                    state = "online",
                ),
            ),
        ),
        MachineInfo(
            id = "desk-mbp",
            name = localizedText("MacBook Pro · Mobile", "MacBook Pro · 随身"),
            role = "desk",
            version = "0.3.4",
            presence = PresenceInfo(state = "unknown"),
        ),
    )

    /**
     * Returns six session rows whose ids are the join keys used by cards(), streams(), matters(),
     * projection() and stats(). Removing or renaming a row leaves those references pointing at
     * nothing. The Long second argument falls from 42 on the first row to 28 on the last, so the
     * list is already in descending order of that value. The first four rows pass place, status
     * and said by position, while the two grokbot rows name them and add a BotRefInfo with a shape
     * and a hex color. Only the first two rows carry a modelState, both reusing
     * defaultClaudeCatalog.
     */
    fun rows(): List<SessionRow> = listOf(
        SessionRow("s-android-flagship", 42L, "antigravity", localizedText("Refine the Android app and secure approvals", "打磨 Android 原生白瓷客户端与 StrongBox 当面钥"), PlaceInfo(root = "/Users/dev/belnenix", name = "belnenix", branch = "main"), RowStatus("waiting", "contract"), SaidInfo(localizedText("Confirm the high-risk action before pushing to the remote branch.", "准备推送到远端分支前，请确认这一步高风险操作。")), model = "Opus 4.6", modelState = ModelStateView(
            effective = EffectiveModelView("claude-opus-4-6", "Opus 4.6"),
            catalog = defaultClaudeCatalog,
        ), controls = ControlsInfo(interrupt = "now", model = true)),
        SessionRow("s-relay-push", 39L, "claude", localizedText("Encrypted push and live progress testing", "零明文双通道推送与实况胶囊压测"), PlaceInfo(root = "/Users/dev/belnenix", name = "belnenix", branch = "feat/fcm-up"), RowStatus("idle", "contract"), SaidInfo(localizedText("All 27 relay push tests passed.", "27 条中继推送契约测试已全部通过，零明文校验完成。")), controls = ControlsInfo(interrupt = "now", model = true), handedBack = HandedBackInfo(localizedText("2 min ago", "2 分钟前"), true, true, false), facts = TurnFactsInfo(4, 6, false, true, true), looked = LookedInfo(verdict = "nod", quote = LookedQuoteInfo(localizedText("Encrypted relay payloads stay below 4 KB.", "中继载荷一律零明文密封，不超过 4KB。"), localizedText("Yesterday", "昨天")), by = "codex"), modelState = ModelStateView(
            effective = EffectiveModelView("claude-sonnet-4-6", "Sonnet 4.6"),
            catalog = defaultClaudeCatalog,
        )),
        SessionRow("s-cursor-ui", 35L, "cursor", localizedText("Review the foldable layout and 120 Hz Belnenix animation", "折叠屏双栏自适应与 120Hz 曜石球渲染"), PlaceInfo(root = "/Users/dev/belnenix", name = "belnenix", branch = "main"), RowStatus("running", "contract"), SaidInfo(localizedText("Checking the shader and layout around the sphere…", "正在核验 AGSL 着色器与球面投影边界…")), controls = ControlsInfo(model = true), collaborators = listOf(CollaboratorInfo(vendor = "codex", name = localizedText("Codex review", "Codex 评审")))),
        SessionRow("s-relay-gateway", 32L, "codex", localizedText("Load-test FCM and UnifiedPush delivery", "FCM HTTP v1 与 UnifiedPush 边缘网关压测"), PlaceInfo(root = "/Users/dev/belnenix-relay", name = "belnenix-relay", branch = "main"), RowStatus("idle", "contract"), SaidInfo(localizedText("Encrypted relay throughput held at 14,000 requests per second.", "中继双通道零明文转发吞吐稳定在 14k QPS。")), localizedText("18 min ago", "18 分钟前")),
        SessionRow("grok-chief", 30L, "grokbot", "Belnenix", place = PlaceInfo(name = "Bots"), status = RowStatus("idle", "contract"), said = SaidInfo(localizedText("The comparison of Android and Xiaomi live alerts is ready.", "今早 Android 16 实况胶囊与澎湃焦点通知接口对比简报已整好。")), lastAt = localizedText("10 min ago", "10 分钟前"), bot = BotRefInfo(id = "chief", shape = "blob", color = "#6366F1", engine = "grok")),
        SessionRow("grok-sentry", 28L, "grokbot", localizedText("Build checks", "构建巡检"), place = PlaceInfo(name = "Bots"), status = RowStatus("running", "contract"), said = SaidInfo(localizedText("Both architectures passed 16 KB page alignment and privacy checks.", "双架构 NDK 16KB 页对齐与隐私红线扫描全绿。")), lastAt = localizedText("Just now", "刚刚"), bot = BotRefInfo(id = "sentry", shape = "diamond", color = "#2F7BF6", engine = "grok")),
    )

    /**
     * Returns two pending permission cards. Each has a sessionId that must exist in rows() and a
     * place equal to that row's place. The same command string appears three times per card, in
     * subject, body and inputJson, and the inline comments keep these equal. The buttons depend on
     * risk: the high-risk card offers only allow_once and deny, while the normal card adds
     * allow_session, so a session-wide approval is never offered for the push. In every CardButton
     * the third argument repeats the first. Both cards share one expiresAt string, and the
     * high-risk card alone carries an impact text.
     */
    fun cards(): List<CardView> = listOf(
        CardView(
            id = "card-high-risk-push",
            sessionId = "s-android-flagship",
            vendor = "antigravity",
            kind = "permission",
            ask = "permission",
            toolName = "Bash",
            subject = "git push origin main",
            cwd = "/Users/dev/belnenix",
            place = PlaceInfo(root = "/Users/dev/belnenix", name = "belnenix", branch = "main"),
            body = buildJsonObject {
                // The command here must match the card subject and the command in inputJson.
                put("command", "git push origin main")
                // Only body carries cwd. The inputJson string holds just the command key.
                put("cwd", "/Users/dev/belnenix")
            },
            buttons = listOf(
                CardButton("allow_once", localizedText("Verify and allow once", "验证并放行一次"), "allow_once"),
                CardButton("deny", localizedText("Deny", "拦下"), "deny"),
            ),
            risk = "high",
            impact = localizedText("git push: Send 3 commits from main to origin/main", "git push：main → origin/main，将向远端仓库推送 3 个本地提交"),
            expiresAt = "2026-12-31T23:59:59Z",
            inputJson = """{"command":"git push origin main"}""",
        ),
        CardView(
            id = "card-normal-test",
            sessionId = "s-cursor-ui",
            vendor = "cursor",
            kind = "permission",
            ask = "permission",
            toolName = "Bash",
            subject = "./gradlew testDebugUnitTest",
            cwd = "/Users/dev/belnenix/android",
            place = PlaceInfo(root = "/Users/dev/belnenix", name = "belnenix", branch = "main"),
            body = buildJsonObject {
                // Matches the subject and inputJson, while the card's cwd points one directory
                // deeper than its place root.
                put("command", "./gradlew testDebugUnitTest")
            },
            risk = "normal",
            expiresAt = "2026-12-31T23:59:59Z",
            inputJson = """{"command":"./gradlew testDebugUnitTest"}""",
            buttons = listOf(
                CardButton("allow_once", localizedText("Allow once", "允许一次"), "allow_once"),
                CardButton("allow_session", localizedText("Don't ask again", "本条不再问"), "allow_session"),
                CardButton("deny", localizedText("Deny", "拒绝"), "deny"),
            ),
        ),
    )

    /**
     * The map key must equal the sessionId inside its state, and that id must exist in rows().
     * blockOrder gives the display order and must name only keys present in blockItems. The two
     * outline entries, numbered 1 and 2, line up with the two turns. The localized texts
     * placed into the artifact's HTML land inside attributes and a single-quoted script string, so
     * they must not contain quote characters.
     */
    fun streams(): Map<String, SessionStreamState> = mapOf(
        "s-android-flagship" to SessionStreamState(
            sessionId = "s-android-flagship",
            headV = 3,
            blockOrder = listOf("o1", "o2"),
            blockItems = mapOf(
                "o1" to listOf(
                            StreamItem.UserTurn(
                            id = "u-1",
                            text = localizedText(
                                "Refine the Android app with secure approvals, live progress and embedded apps.",
                                "按照最高原生标准推进 Android 客户端，补齐硬件当面钥、实况胶囊与微应用沙箱。",
                            ),
                            at = "2026-11-27T23:40:00Z",
                        ),
                    StreamItem.WorkFold(
                        id = "w-1",
                        summary = localizedText("Complete shared encryption integration and 16 KB alignment", "完成 Rust JNI 密码学桥接与 16KB 页对齐配置"),
                        durationLabel = localizedText("Took 14s", "耗时 14s"),
                        steps = listOf(
                            ToolStepLine("Edit", "daemon/crates/belnenix-mobile/src/lib.rs", "done"),
                            ToolStepLine("Bash", "cargo test -p belnenix-mobile", "done", "4 passed; 0 failed"),
                            ToolStepLine("Edit", "android/core-store/StrongBoxFaceKey.kt", "done"),
                        ),
                    ),
                    StreamItem.CodeChangeCard(
                        id = "d-1",
                        filePath = "android/core-store/src/main/kotlin/ai/belnenix/core/store/StrongBoxFaceKey.kt",
                        added = 138,
                        removed = 0,
                        patchPreview = """
                            + KeyGenParameterSpec.Builder(ALIAS, PURPOSE_SIGN or PURPOSE_VERIFY)
                            +   .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                            +   .setIsStrongBoxBacked(true)
                        """.trimIndent(),
                    ),
                ),
                "o2" to listOf(
                    StreamItem.SubagentCluster(
                        id = "sub-1",
                        agents = listOf(
                            SubagentPillItem("sub-relay", localizedText("Review encrypted push payload limits", "核对中继 FCM 载荷边界"), localizedText("Protocol agent", "协议专员"), false),
                            SubagentPillItem("sub-ui", localizedText("Check the porcelain palette for contrast", "校验白瓷色板对比度"), localizedText("Design agent", "界面专员"), false),
                        ),
                    ),
                    StreamItem.AssistantProse(
                        id = "a-2",
                        markdown = localizedText(
                            """The core modules are ready.

> [!NOTE]
> Devices keep the keys used to sign high-risk actions.

| Connection | Measured latency | Status |
| :--- | :---: | :---: |
| Local network | 11 ms | Ready |
| Encrypted push | 142 ms | Passed |
| Watch animation | 120 Hz | Ready |""",
                            """核心模块已经就绪：

> [!NOTE]
> 全链路采用 `P = 5` 零明文加密协议，高风险操作一律绑定 `StrongBox` 硬件当面钥签发。

| 关键链路 | 实测延迟 | 状态 |
| :--- | :---: | :---: |
| 局域网 `_belnenix._tcp.` 直连 | `11 ms` | 已就绪 |
| 零明文 `FCM` / `UnifiedPush` | `142 ms` | 全绿 |
| `SoulSphere` 120Hz 绘制层 | `0 重组/秒` | 满帧 |

````carousel
### 1 · 硬件安全域 (`StrongBox`)
`EC P-256` 私钥生成于独立安全芯片，签名结果自动归一为 64 字节定长报文。
<!-- slide -->
### 2 · 多端实况胶囊与任意门
原生支持 Android 16 实况胶囊、荣耀灵动胶囊与荣耀任意门图文直投。
<!-- slide -->
### 3 · 三车道零队头阻塞传输
采用 `select` 事件唤醒调度：拍板与发送走 `lane 0`，状态流走 `lane 1`，大图分片走 `lane 2`。
````""",
                        ),
                        at = "2026-11-27T23:52:00Z",
                    ),
                    StreamItem.InteractiveArtifact(
                        id = "art-1",
                        title = localizedText("Push and live progress latency", "推送与胶囊延迟压测微面板"),
                        kind = "mcp_app",
                        htmlContent = """
                            <!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
                            <style>
                              body{font-family:-apple-system,system-ui,sans-serif;margin:0;padding:10px;background:#F8F9FC;color:#101114}
                              .card{background:#fff;border-radius:12px;padding:11px 13px;border:1px solid rgba(16,17,20,.08)}
                              .bar{height:8px;border-radius:4px;background:#6366F1;transition:width .25s}
                              button{margin-top:9px;background:#101114;color:#fff;border:0;border-radius:9px;padding:7px 12px;font-weight:600;font-size:12px}
                            </style></head><body>
                            <div class="card">
                              <div style="font-weight:600;font-size:15px">${localizedText("Push delivery latency (P95: 142 ms)", "端到端唤醒延迟分布 (P95: 142ms)")}</div>
                              <div style="margin-top:10px;background:#EDEEF2;border-radius:5px"><div id="b" class="bar" style="width:78%"></div></div>
                              <div id="st" style="margin-top:8px;font-size:12px;color:#585A63">${localizedText("Local network: 11 ms · Encrypted push: 142 ms", "局域网零跳直连：11ms · 零明文 FCM：142ms")}</div>
                              <button onclick="document.getElementById('b').style.width='94%';document.getElementById('st').innerText='${localizedText("New sample: all 64 chunks passed verification", "刚完成重采样：全部 64 个分片校验通过")}'">${localizedText("Run another sample", "回传调参采样到会话")}</button>
                            </div></body></html>
                        """.trimIndent(),
                    ),
                ),
            ),
            outline = listOf(
                TurnOutlineItem(1, localizedText("Build the Android app and secure approvals", "推进 Android 原生客户端与硬件当面钥"), localizedText("Finish encryption integration and secure signatures", "完成 JNI 桥接与 StrongBox 签名")),
                TurnOutlineItem(2, localizedText("Connect push updates and embedded apps", "联调推送胶囊与微应用沙箱"), localizedText("Load tests and unit tests are ready", "压测面板与全量单测就绪")),
            ),
        ),
    )

    /**
     * sessionIds must name sessions present in rows(). The activity feed entries are listed
     * newest first.
     */
    fun matters(): List<MatterCanvasState> = listOf(
        MatterCanvasState(
            slug = "android-flagship-launch",
            title = localizedText("Release Belnenix and Belnenix Hand for Android", "Android 原生旗舰端与双包协同发布"),
            spaceKey = "/Users/dev/belnenix",
            statusLine = localizedText("Four components merged · One release decision remains", "4 项核心部件已合入 · 1 项发布门禁待你拍板"),
            pinnedJudgmentQuestion = localizedText("Should Belnenix Hand also be available on the website?", "是否在 Google Play 渠道包之外同步在官网提供同签名 Belnenix Hand 扩展包下载？"),
            matterMarkdown = localizedText(
                "# Release notes\n\n- The main Belnenix app uses Android's standard permissions.\n- Belnenix Hand uses a separate install and the permissions you grant for specific apps.",
                """# 发布案头纪要

- **主包 (`ai.belnenix.app`)**：零无障碍权限，100% 满足应用商店合规审查；
- **外勤扩展包 (`ai.belnenix.hand`)**：通过 `signature` 级双向权限与主包通信，受租约时长与应用白名单双重硬隔离。""",
            ),
            activityFeed = listOf(
                localizedText("23:54 · Antigravity checked 16 KB page alignment", "23:54 · Antigravity 完成了 16KB 页大小对齐链接参数验证"),
                localizedText("23:46 · Claude Code passed 27 encrypted push tests", "23:46 · Claude Code 跑通了中继 27 项 FCM / UnifiedPush 契约单测"),
                localizedText("23:31 · Codex reviewed secure approval signatures", "23:31 · Codex 复核了高风险操作 StrongBox 硬件签名黄金向量"),
            ),
            sessionIds = listOf("s-android-flagship", "s-relay-push"),
            workers = listOf(
                MatterWorkerRoutine(
                    id = "wk-ci",
                    name = localizedText("Build checks", "构建巡检员"),
                    role = localizedText("Check app size and symbols for both architectures", "每晚核验 NDK 双架构体积与符号表"),
                    scheduleLabel = localizedText("Daily at 02:00", "每日 02:00"),
                    lastRunSummary = localizedText("Last run passed · 11.4 MB", "上次通过 · 包体积 11.4 MB"),
                ),
                MatterWorkerRoutine(
                    id = "wk-sec",
                    name = localizedText("Privacy checks", "隐私红线哨兵"),
                    role = localizedText("Scan logs and outbound requests for credentials", "扫描日志与外发请求确保零明文凭证"),
                    scheduleLabel = localizedText("On every commit", "每次提交后"),
                    lastRunSummary = localizedText("No credentials found", "零违规命中"),
                ),
            ),
            deliverables = listOf(
                MatterDeliverable(
                    path = "docs/components/android.md",
                    title = localizedText("Android architecture and security", "Android 架构与安全边界说明"),
                    kind = "markdown",
                    previewContent = localizedText(
                        "# Belnenix for Android\n\nBelnenix uses Kotlin, Jetpack Compose and the shared Rust encryption library.",
                        "# BelnenixAndroid 部件说明\n\n采用 Kotlin + Jetpack Compose + Rust `belnenix-mobile` 直接 JNI 架构，端到端复用同一套协议版本 `P = 5`。",
                    ),
                ),
            ),
        ),
    )

    /**
     * Every QuoteAnchor must name a session present in rows(). The persona's skillNames
     * entry must match the id of an item in skills, which is "android-16kb-elf-check".
     */
    fun projection(): ProjectionViewData = ProjectionViewData(
        mirrorFocus = localizedText("Your recent work focuses on native interactions and secure communication across devices.", "你近期把重心放在跨端一致的原生手感与不妥协的端到端安全边界上。"),
        mirrorShift = localizedText("You moved from checking individual features to testing push delivery, live progress and complete interactions.", "从单点功能验证转向全链路体验闭环（推送唤醒、实况胶囊、真机端到端验收）。"),
        mirrorTemper = localizedText("You prefer to finish the core design and test it on devices before shipping.", "偏好一次把底层架构打穿，拒绝半成品妥协或拼凑式跨平台壳。"),
        mirrorBlindSpot = localizedText("You often review several threads at once. Routine build checks can be delegated to an agent.", "多任务并行推进时容易连续高强度审阅，适合把只读构建巡检交给分身先看一眼。"),
        mirrorQuestion = localizedText("Should read-only unit tests become an approved rule for this project?", "对于纯只读的单元测试命令，是否需要直接签入本项目的长期「不再问」规矩？"),
        mirrorQuotes = listOf(
            QuoteAnchor("s-android-flagship", 1, localizedText("Consider the best approach and experience, as on native iOS.", "我们不关心成本和工作量，类似 iOS 原生一样，考虑的是最佳方案和体验。"), localizedText("Today at 23:15", "今天 23:15")),
            QuoteAnchor("s-relay-push", 3, localizedText("Please work through each part thoroughly.", "希望都可以完整地推进打磨彻底。"), localizedText("Today at 23:20", "今天 23:20")),
        ),
        tenets = listOf(
            TenetRuleItem(id = "tenet-1", title = localizedText("High-risk actions require confirmation", "高风险操作必须本人确认"), body = localizedText("Deletes, remote pushes and external sends always require your signature.", "删除业务文件、git push、对外发送永远必须本人当面确认，禁止任何自动策略放行。"), signedAt = "2026-11-20", quote = QuoteAnchor("s-android-flagship", 1, localizedText("High-risk actions always require a decision.", "高风险操作永远到人，写在代码结构约束里。"), "11-20")),
            TenetRuleItem(id = "tenet-2", title = localizedText("Zero plaintext on relay and push", "中继与推送通道零明文"), body = localizedText("The relay and push channels carry encrypted content. Sign-in credentials stay on your devices.", "中继与推送通道一律只传端到端密文，任何第三方平台凭证绝不进日志或出本机。"), signedAt = "2026-11-22", quote = QuoteAnchor("s-relay-push", 2, localizedText("Push messages carry encrypted content.", "中继与推送通道只允许零明文唤醒。"), "11-22")),
        ),
        proposals = listOf(
            MemoryProposalItem("prop-real-device-test", "tenet", "add", localizedText("Verify UI changes on real tools", "核心交互改动必须跑通真实工具端到端验证"), localizedText("Run unit tests and end-to-end verification before reporting completion.", "单测验证与真机闭环直接跑通后再汇报结论。"), cwd = "/workspace/belnenix", quote = QuoteAnchor("s-cursor-ui", 2, localizedText("Run the unit tests before reporting results.", "单测验证直接跑通再汇报结论。"), localizedText("Today at 23:35", "今天 23:35"))),
        ),
        souls = listOf(
            SoulPersonaItem("primary", "Belnenix", localizedText("Manages conversations and ongoing matters", "替你在场，主理日常对话与长期事项")),
            SoulPersonaItem("soul-watch", localizedText("Overnight checks", "守夜巡检"), localizedText("Build monitoring · Issue diagnosis", "构建值守 · 异常归因"), allSkills = false, skillNames = listOf("android-16kb-elf-check")),
        ),
        notes = listOf(
            ProjectionNoteItem("/workspace/belnenix", "belnenix", "INDEX.md", localizedText("Cross-platform encryption and secure approvals", "跨平台原生密码学核心与硬件当面证明"), localizedText("Decisions about the shared encryption library, on-device signatures and encrypted push delivery.", "串联了 Rust 16KB 页对齐动态库、硬件安全域当面签名以及中继零明文唤醒的全部关键拍板。"), localizedText("# Cross-platform encryption\n\n- Shared Ed25519 and XChaCha20-Poly1305 vectors across all clients.\n- Hardware-backed signatures stay on device.\n- Push payloads remain end-to-end encrypted.", """# 跨平台密码学与当面证明

- 全端对齐 Ed25519 与 XChaCha20-Poly1305 黄金测试向量。
- 硬件安全域私钥不出本机。
- 推送通知全程端到端加密。"""), updatedAt = "2026-11-30"),
            ProjectionNoteItem("/workspace/belnenix", "belnenix", "design-system.md", localizedText("Porcelain and obsidian across devices", "白瓷与黑曜石双端视觉语法同构"), localizedText("How the canvas, floating cards, tabs and animated Belnenix sphere fit together.", "统一了开放画布与浮起白瓷大卡的层次边界、光学字宽滑动分段轨以及曜石球 120Hz 情绪呼吸。"), localizedText("# Porcelain & Obsidian\n\n- Floating porcelain cards over soft canvas.\n- Unified optical segment track.\n- Responsive 120Hz sphere motion.", """# 白瓷与黑曜石设计语言

- 柔和画布之上承载浮起白瓷卡片。
- 光学字宽自适应分段滑轨。
- 120Hz 灵动球体呼吸姿态。"""), updatedAt = "2026-11-30"),
        ),
        skills = listOf(
            SkillCraftItem("android-16kb-elf-check", localizedText("Android 16 KB page alignment", "Android 16KB ELF 页对齐构建检查"), localizedText("Check the load segment alignment after building the shared library.", "交叉编译 Rust `.so` 后自动核查 LOAD 段 `p_align >= 0x4000`。"), localizedText("# 16 KB page alignment\n\nBuild the native library with the 16 KB linker setting and avoid legacy packaging.", """# 16KB 页大小对齐核查

构建时统一注入 `-Wl,-z,max-page-size=16384` 并在打包阶段关闭旧式压缩。""")),
            SkillCraftItem("wire-p4-golden-vectors", localizedText("End-to-end encryption reference tests", "端到端加密协议黄金向量核验"), localizedText("Both platforms share Ed25519 and XChaCha20-Poly1305 test vectors.", "双端共享 Ed25519 / XChaCha20-Poly1305 测试向量，确保跨端零偏差互通。"), localizedText("# Encryption reference tests\n\nRun the Rust and mobile crypto tests together after changes.", """# P = 5 黄金向量核验

每次改动密码学核心后同步跑通 Rust 与移动端桥接黄金测试集。""")),
        ),
        memoryDefault = "global",
    )

    /**
     * The seed stores no key. defaultModel matches the Sonnet id in the Claude catalog above.
     */
    fun computeSources(): List<ComputeSourceConfig> = listOf(
        ComputeSourceConfig(
            id = "src-demo-1",
            name = localizedText("Direct provider (Anthropic compatible)", "随身直连网关 (Anthropic 兼容)"),
            protocol = "anthropic",
            baseUrl = "https://api.anthropic.com",
            defaultModel = "claude-sonnet-4-6",
        ),
    )

    /**
     * Builds the usage statistics screen. Only dailyTokens is computed, by the loop below; every
     * other figure is a literal. The headline totals are not derived from the rows, so totalTokens
     * is not the sum of the projects, models or vendors lists. The projects, models and vendors
     * lists are each ordered by tokens, largest first. Model row ids take the form vendor:model,
     * and the vendor part matches the row's vendor argument, for example claude:claude-opus-4-6
     * with vendor claude. Each heavySessions row uses a rows() session id as both its id and its
     * sessionId, and that id must still exist in rows().
     */
    fun stats(): StatsViewData {
        // mutableMapOf gives an insertion-ordered LinkedHashMap, so dailyTokens iterates in the
        // order keys were first written. That means the key made by index 0 comes first. A later
        // write to an existing key replaces its value but keeps the key in its original position,
        // which matters when the loop produces the same key twice.
        val daily = mutableMapOf<String, Long>()
        // Counts loop indices, not map entries. Skipped indices and repeated keys leave the map
        // with fewer than 182 entries. With 182 indices, the largest index is 181 and 181 / 28 is
        // 6, which is what brings the generated months down to 5.
        val days = 182
        // Day number produced for index 0. It is a literal and is not read from the today string
        // passed to StatsViewData below. Lowering it would push some days below 1 before the
        // clamp. For example, with 20, index 26 would give 20 - 26 = -6, and coerceIn would lift
        // that to 1, so several indices would share day 1.
        val today = 27
        // 按天生成用量，前 19 天之后按规律跳过部分日期
        for (index in 0 until days) {
            // Indices 0 through 18 are always kept. After that, an index is dropped when index % 7
            // == 5 or index % 11 == 0. For example, 19 is skipped because 19 % 7 == 5, 22 is
            // skipped because 22 % 11 == 0, and 23 is kept since 23 % 7 == 2 and 23 % 11 == 1.
            // Index 0 is kept even though 0 % 11 == 0, because the index > 18 test fails first.
            if (index > 18 && (index % 7 == 5 || index % 11 == 0)) continue
            // index % 27 lies in 0..26, so day runs from 27 down to 1 and stays inside 1..28.
            // Index 0 gives 27, index 26 gives 1, and index 27 wraps back to 27. The day cycle is
            // 27 long while the month changes every 28 indices, so one month block can produce the
            // same day twice.
            val day = (today - index % 27).coerceIn(1, 28)
            // The month drops by one every 28 indices: indices 0 to 27 give 11, 28 to 55 give 10,
            // and the last block, 168 to 181, gives 11 - 6 = 5. The generated months therefore
            // span 11 down to 5. Raising days past 196 would start producing blocks that
            // coerceAtLeast holds at 5.
            val month = (11 - (index / 28)).coerceAtLeast(5)
            // Zero-pads month and day to two digits after a fixed year prefix, so month 5 and day
            // 3 become 05 and 03. Equal month and day counters always give the same key string.
            // The keys come only from these counters and are never checked against a real
            // calendar.
            val key = "2026-%02d-%02d".format(month, day)
            // Each value is ((index * 7 + 5) % 18 + 3) * 840,000, so a day holds 3 to 20 units, or
            // 2,520,000 to 16,800,000 tokens. Index 0 yields 5 + 3 = 8, so 6,720,000 for month 11,
            // day 27. Index 27 maps to the same key and yields 194 % 18 + 3 = 17. It overwrites
            // the earlier value with 14,280,000.
            daily[key] = ((index * 7 + 5) % 18 + 3).toLong() * 840_000L
        }
        // The Claude rows in models add up to the claude row in vendors: 208,300,000 +
        // 98,600,000 = 306,900,000 tokens and 327.7 + 106.86 = 434.56 USD. The codex model row
        // equals the codex vendor row. Changing one of these rows means changing its counterpart.
        // hourlyTokens holds exactly 24 values.
        return StatsViewData(
            today = "2026-11-27",
            totalTokens = 548_200_000L,
            totalCostUsd = 712.4,
            cacheHitPct = 91.4,
            activeDays = 14,
            sessions = 842,
            cacheReadTokens = 118_400_000L,
            currentStreak = 19,
            longestStreak = 34,
            inputTokens = 471_452_000L,
            outputTokens = 32_892_000L,
            cacheWriteTokens = 27_410_000L,
            reasoningTokens = 10_964_000L,
            dailyTokens = daily,
            hourlyTokens = listOf(
                3_000_000L, 4_200_000L, 1_000_000L, 0L, 0L, 0L, 0L, 1_800_000L, 8_200_000L, 16_400_000L, 25_000_000L, 31_000_000L,
                14_000_000L, 27_000_000L, 41_000_000L, 48_500_000L,
                42_000_000L, 35_000_000L, 19_000_000L, 17_000_000L,
                28_000_000L, 33_000_000L, 21_000_000L, 9_500_000L,
            ),
            projects = listOf(
                StatsBoardRowItem("belnenix", "belnenix", tokens = 318_000_000L, costUsd = 427.44, cacheHitPct = 92.4, sessions = 72, said = 486),
                StatsBoardRowItem("nexus", "nexus", tokens = 131_500_000L, costUsd = 163.85, cacheHitPct = 90.1, sessions = 34, said = 192),
                StatsBoardRowItem("mira", "mira", tokens = 65_800_000L, costUsd = 78.36, cacheHitPct = 87.5, sessions = 21, said = 108),
            ),
            models = listOf(
                StatsBoardRowItem("claude:claude-opus-4-6", "claude-opus-4-6", vendor = "claude", costUsd = 327.7, sessions = 42, tokens = 208_300_000L),
                StatsBoardRowItem("codex:gpt-5.3-codex", "gpt-5.3-codex", vendor = "codex", costUsd = 178.1, sessions = 38, tokens = 158_900_000L),
                StatsBoardRowItem("claude:claude-sonnet-4-6", "claude-sonnet-4-6", vendor = "claude", costUsd = 106.86, sessions = 31, tokens = 98_600_000L),
            ),
            vendors = listOf(
                StatsBoardRowItem("claude", "Claude Code", vendor = "claude", tokens = 306_900_000L, costUsd = 434.56, sessions = 64, said = 412),
                StatsBoardRowItem("codex", "Codex", vendor = "codex", tokens = 158_900_000L, costUsd = 178.1, sessions = 38, said = 218),
                StatsBoardRowItem("cursor", "Cursor", vendor = "cursor", tokens = 60_300_000L, costUsd = 71.24, sessions = 29, said = 164),
            ),
            heavySessions = listOf(
                StatsBoardRowItem("s-android-flagship", localizedText("Improve usage statistics and live quota updates", "升级五维精确统计与实时水位闭环"), vendor = "claude", costUsd = 58.2, tokens = 38_400_000L, sessionId = "s-android-flagship", said = 24),
                StatsBoardRowItem("s-relay-push", localizedText("Check push delivery and encrypted sync", "端到端推送唤醒与加密同步对账"), vendor = "codex", costUsd = 26.4, tokens = 22_150_000L, sessionId = "s-relay-push", said = 16),
            ),
        )
    }
}
