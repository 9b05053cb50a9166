/*
 * Builds a per-index content-type function by applying contentType to items[index].
 */
package ai.belnenix.app.ui

private fun <T> itemContentType(
    contentType: (T) -> Any?,
    items: List<T>,
): (Int) -> Any? = {
    contentType(items[it])
}
