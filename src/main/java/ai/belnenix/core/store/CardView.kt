/*
 * Describes one pending card as a JSON-serializable record whose snake_case keys map onto
 * camelCase properties through SerialName, with defaults filling most absent fields. The free-form
 * body is read only through the derived accessors, which look up the command, plan_md and
 * questions keys on demand rather than storing parsed copies.
 */
package ai.belnenix.core.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Only id and session_id lack defaults, so a payload carrying just those two keys still decodes.
 */
@Serializable
data class CardView(
    val id: String,
    val v: Long = 1,
    @SerialName("session_id") val sessionId: String,
    val vendor: String = "claude",
    val ask: String = "permission",
    val kind: String = "permission",
    @SerialName("tool_name") val toolName: String? = null,
    val subject: String? = null,
    val cwd: String? = null,
    @SerialName("where") val place: PlaceInfo = PlaceInfo(),
    val body: JsonElement = JsonObject(emptyMap()), // e.g. {command:"..."}, {plan_md:"..."}, {questions:[...]}
    val buttons: List<CardButton> = emptyList(),
    @SerialName("can_press") val canPress: Boolean = true,
    val reliability: String = "contract",
    val risk: String = "normal",
    @SerialName("risk_reason") val riskReason: String? = null,
    // One-line consequence of the action.
    val impact: String? = null,
    val origin: String = "approval",
    val waiting: Int = 1,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
    /** Raw tool input JSON. */
    @SerialName("input_json") val inputJson: String = "{}",
    val hash: String = "",
    val subagent: JsonElement? = null,
    @SerialName("in_flight_header") val inFlightHeader: String? = null,
    @SerialName("matter_slug") val matterSlug: String? = null,
    @SerialName("matter_source") val matterSource: String? = null,
) {
    /**
     * This is an exact, case-sensitive comparison, so any other value, including "HIGH", counts as
     * not high risk.
     */
    val isHighRisk: Boolean get() = risk == "high"

    /** Command text from the body, falling back to the subject. */
    val commandText: String?
        get() = (body as? JsonObject)?.get("command")?.jsonPrimitive?.contentOrNull
            ?: subject

    /** Plan markdown from the body, if any. */
    val planMarkdown: String?
        get() = (body as? JsonObject)?.get("plan_md")?.jsonPrimitive?.contentOrNull

    /**
     * Parses structured prompts from the body's `questions` array.
     * Returns an empty list when the body or the array is absent.
     */
    fun questionPrompts(): List<QuestionPromptItem> {
        // A body that is not an object, or has no questions key, ends here with an empty list.
        val raw = (body as? JsonObject)?.get("questions") ?: return emptyList()
        // A questions value that exists but is not an array also yields an empty list.
        val arr = raw as? JsonArray ?: return emptyList()
        // Entries that are not objects, or that lack question text, are dropped, so the result can
        // be shorter than the array.
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val q = o["question"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // A missing or non-array options value gives the question an empty options list
            // instead of dropping the question.
            val opts = (o["options"] as? JsonArray)?.mapNotNull { opt ->
                val oo = opt as? JsonObject ?: return@mapNotNull null
                // Options without an id fall back to their label; the label falls back to the id.
                val optionId = oo["id"]?.jsonPrimitive?.contentOrNull
                    ?: oo["label"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                // For {"label":"Yes"} both id and label are "Yes", and for {"id":"a"} the label
                // becomes "a".
                QuestionOptionItem(
                    id = optionId,
                    label = oo["label"]?.jsonPrimitive?.contentOrNull ?: optionId,
                    description = oo["description"]?.jsonPrimitive?.contentOrNull,
                )
            } ?: emptyList()
            // When multiSelect is missing, or does not read as a boolean, the comparison with true
            // makes it false.
            QuestionPromptItem(
                question = q,
                header = o["header"]?.jsonPrimitive?.contentOrNull,
                options = opts,
                multiSelect = o["multiSelect"]?.jsonPrimitive?.booleanOrNull == true,
            )
        }
    }
}
