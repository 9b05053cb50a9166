/*
 * Plain record of one tool step; status defaults to "done".
 */
package ai.belnenix.core.store

data class ToolStepLine(
    val tool: String,
    val subject: String,
    val status: String = "done",
    val outputPreview: String? = null,
    val outputRef: String? = null,
)
