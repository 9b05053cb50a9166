/*
 * Returns a content-type function that yields null for every item.
 */
package ai.belnenix.app.ui

private fun nullItemContentType(): (Any?) -> Any? {
    return { null }
}
