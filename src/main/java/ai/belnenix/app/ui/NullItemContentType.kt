package ai.belnenix.app.ui

/**
 * Every item reports null, so all items share one content type.
 */
private fun NullItemContentType(): ((kotlin.Any?) -> kotlin.Any?) {
    return l@{ null }
}
