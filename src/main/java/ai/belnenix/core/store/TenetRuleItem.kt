/*
 * Holds one signed rule with optional scope fields and derives two display strings from them: the
 * statement text and a scope label.
 */
package ai.belnenix.core.store

import ai.belnenix.core.nativebridge.localizedText

data class TenetRuleItem(
    val id: String,
    val title: String,
    val body: String,
    val cwd: String? = null,
    val project: String? = null,
    val paths: String? = null,
    val alwaysApply: Boolean = true,
    val signedAt: String,
    val quote: QuoteAnchor? = null,
) {
    /** UI 直接展示的口径：规则正文优先，正文为空时用标题兜底。 */
    val statement: String
        get() = body.ifBlank { title }

    val scopeLabel: String
        get() {
            // Scope name priority: a non-blank project, else the last segment of cwd (" /a/b/ "
            // gives "b"), else the localized all-spaces label.
            val name = project?.takeIf { it.isNotBlank() }
                ?: cwd
                    ?.trim()
                    ?.trimEnd('/')
                    ?.substringAfterLast('/')
                    ?.takeIf { it.isNotBlank() }
                ?: localizedText("All spaces", "全局生效")
            return if (paths.isNullOrBlank()) name else "$name · $paths"
        }
}
