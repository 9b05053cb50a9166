package ai.belnenix.app.ui

import ai.belnenix.core.design.BelnenixMetrics
import ai.belnenix.core.design.BelnenixTheme
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.ProjectionViewData
import ai.belnenix.core.store.SkillCraftItem
import ai.belnenix.core.store.SoulPersonaItem
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private fun humanizeSkillTitleAndroid(raw: String): String {
  val s = raw.trim()
  // 仅处理横杠/下划线分隔的标识符（如 referral-post），其余原样返回
  if (!Regex("""^[A-Za-z0-9]+([_-][A-Za-z0-9]+)+$""").matches(s)) return s
  val upper = setOf("ai", "api", "cli", "css", "db", "docx", "git", "html", "ios", "json", "mcp", "md", "ocr", "pdf", "pptx", "pr", "sdk", "sql", "svg", "ui", "ux", "web", "xlsx")
  // Example: "git_pdf-export" becomes "Git PDF Export".
  return s.split('-', '_').filter { it.isNotEmpty() }.joinToString(" ") { w ->
    val lw = w.lowercase()
    when {
      // These three come before the set check, which also holds them and would otherwise turn them
      // into "IOS", "WEB" and "GIT".
      lw == "ios" -> "iOS"
      lw == "web" -> "Web"
      lw == "git" -> "Git"
      upper.contains(lw) -> lw.uppercase()
      else -> lw.replaceFirstChar { it.titlecase() }
    }
  }
}

/// 人格副页：人格封面、待确认洞察、技能与立场。
@Composable
private fun SoulPersonaSubPage(
  store: HomeStore,
  data: ProjectionViewData,
  onPortraitTap: (String) -> Unit,
  onSkillsHeaderTap: () -> Unit,
  onTenetsHeaderTap: () -> Unit,
  onTeachSkill: () -> Unit,
) {
  val p = BelnenixTheme.p
  /// 当前人格索引（按人格数取模）
  var idx by remember { mutableIntStateOf(0) }
  var transportA by remember { mutableIntStateOf(0) }
  var skillsOpen by remember { mutableStateOf(false) }
  var tenetsOpen by remember { mutableStateOf(false) }
  /// 没有人格数据时，显示一个默认的主人格
  val soulPersonas = data.souls
  // Keyed on the souls list, so the fallback persona is rebuilt only when that list changes.
  val shownList = remember(soulPersonas) {
    if (soulPersonas.isNotEmpty())
      soulPersonas
    else
      listOf(
        SoulPersonaItem(
          id = "primary",
          name = "Belnenix",
          summary = localizedText("Manages conversations and ongoing matters", "替你在场，跟进日常对话与长期事项"),
          allSkills = true,
          current = true,
        )
      )
  }
  // Modulo keeps the index in range if the persona list shrinks; shownList is never empty, so the
  // divisor is never zero.
  val current = shownList[idx % shownList.size]
  val allSkills = current.allSkills
  // A persona without allSkills keeps only skills whose id appears in its skillNames.
  val scSkills: List<SkillCraftItem> = if (allSkills) data.skills
    else data.skills.filter { current.skillNames.contains(it.id) }
  val scTenets = data.tenets
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(
      start = 16.dp,
      top = 6.dp,
      end = 16.dp,
      bottom = BelnenixMetrics.dockClearance + 24.dp,
    ),
    verticalArrangement = Arrangement.spacedBy(20.dp),
  ) {
    item(key = "soul_portrait_stage") {
      soulPortraitStage(shownList, p, onTeachSkill, current, idx, { idx = it }, onPortraitTap)
    }

    if (data.proposals.isNotEmpty()) {
      item(key = "soul_pending_insights") {
        soulPendingInsights(data, transportA, p, onPortraitTap, store)
      }
    }

    // The placeholder shows only when both skills and tenets are empty.
    if (scSkills.isEmpty() && scTenets.isEmpty()) {
      item(key = "soul_empty_capabilities") {
        soulEmptyCapabilities(p, onTeachSkill)
      }
    } else {
      if (scSkills.isNotEmpty()) {
        item(key = "soul_her_skills") {
          soulHerSkills(scSkills, skillsOpen, { skillsOpen = it }, p, onSkillsHeaderTap)
        }
      }
      if (scTenets.isNotEmpty()) {
        item(key = "soul_her_tenets") {
          soulHerTenets(scTenets, tenetsOpen, { tenetsOpen = it }, p, onTenetsHeaderTap)
        }
      }
      // Inside the else branch this means skills exist but tenets do not, so the link appears only
      // alongside a non-empty skills section.
      if (scTenets.isEmpty()) {
        item(key = "soul_quiet_tenet_link") {
          soulQuietTenetLink(p, onTeachSkill, data)
        }
      }
    }

  }
}

/// 已配对在线且记忆默认未开启（为空或 "off"）时需要引导开启
private fun projOrStoreNeedsEnable(store: HomeStore): Boolean {
  // Any mode other than PAIRED_LIVE never prompts.
  if (store.bootMode != HomeStore.BootMode.PAIRED_LIVE) return false
  val memoryDefault = store.projection.memoryDefault
  return memoryDefault == null || memoryDefault == "off"
}
