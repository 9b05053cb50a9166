/*
 * Holds one list item's text, indent depth, optional order number and checkbox state.
 */
package ai.belnenix.app.ui

data class MdListItem(
    val text: String,
    val indentLevel: Int = 0,
    val orderNumber: Int? = null,
    val checked: Boolean? = null,
)
