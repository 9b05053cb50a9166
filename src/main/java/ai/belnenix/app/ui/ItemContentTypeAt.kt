package ai.belnenix.app.ui

/**
 * Returns the content type of the item at the given index. An index outside items throws.
 */
private fun <T> itemContentTypeAt(
    contentType: (T) -> Any?,
    items: List<T>,
): (Int) -> Any? = {
    contentType(items[it])
}
