package ai.belnenix.app.ui

import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.BelnenixGlyph
import ai.belnenix.core.design.TrayAction
import ai.belnenix.core.nativebridge.localizedText
import ai.belnenix.core.store.SkillCraftItem
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Null means no skill is selected.
 */
private fun selectedSkill(state: MutableState<SkillCraftItem?>): SkillCraftItem? = state.value

private fun settingsVisible(state: MutableState<Boolean>): Boolean = state.value
private fun skillsVisible(state: MutableState<Boolean>): Boolean = state.value
private fun rulesVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setSettingsVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSkillsVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setRulesVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun launchTastePage(scope: CoroutineScope, pagerState: PagerState, page: Int) {
    // animateScrollToPage suspends until the animation ends, so it runs in a coroutine launched on
    // scope. Cancelling scope stops the scroll partway.
    scope.launch {
        pagerState.animateScrollToPage(page)
    }
}

private fun showTrayMenu(
    controller: OverlayController,
    settingsVisible: MutableState<Boolean>,
    skillsVisible: MutableState<Boolean>,
    rulesVisible: MutableState<Boolean>
) {
    // Each action only sets its own flag to true and never clears the other two, so more than one
    // panel can be flagged visible at once.
    controller.showTopMenu(
        listOf(
            TrayAction(localizedText("Assistant settings", "助手设定"), glyph = BelnenixGlyph.SLIDERS) {
                setSettingsVisible(settingsVisible, true)
            },
            TrayAction(localizedText("All skills", "全部技能"), glyph = BelnenixGlyph.STACK_3D) {
                setSkillsVisible(skillsVisible, true)
            },
            TrayAction(localizedText("All rules", "全部规矩"), glyph = BelnenixGlyph.CHECKMARK_SHIELD) {
                setRulesVisible(rulesVisible, true)
            }
        )
    )
}
