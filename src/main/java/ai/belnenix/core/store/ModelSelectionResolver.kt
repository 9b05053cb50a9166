package ai.belnenix.core.store

/**
 * Pure resolver: normalizes a [ModelSelection] against a [ModelCatalogState],
 * clamping unknown model ids / param values to fallbacks and matching variants.
 */
object ModelSelectionResolver {

    fun findEntry(catalog: ModelCatalogState, modelId: String?): ModelEntryItem? {
        if (modelId.isNullOrEmpty()) return null
        return catalog.models.firstOrNull { it.id == modelId }
    }

    fun canonicalParamValue(param: ModelParamDef, raw: String?): String? {
        if (!raw.isNullOrEmpty() && param.values.any { it.value == raw }) return raw
        // A default not among the listed values is skipped; a param with no values gets null and
        // is left out.
        if (!param.default.isNullOrEmpty() && param.values.any { it.value == param.default }) return param.default
        return param.values.firstOrNull()?.value
    }

    /**
     * Returns the normalized ModelSelection, or null when the catalog is unhealthy or has no models.
     */
    fun normalize(
        catalog: ModelCatalogState,
        requested: ModelSelection,
    ): ModelSelection? {
        if (catalog.health != "ok" && catalog.health != "stale") return null

        var entry = findEntry(catalog, requested.model)
        if (entry == null) entry = catalog.models.firstOrNull()
        if (entry == null) return null

        val params = linkedMapOf<String, String>()
        for (p in entry.params) {
            val v = canonicalParamValue(p, requested.params[p.id])
            if (v != null) params[p.id] = v
        }

        val variants = entry.variants
        if (!variants.isNullOrEmpty()) {
            // Map equality ignores order; a variant matches only if its params equal the whole
            // resolved set.
            val matched = variants.any { it.params == params }
            if (!matched) {
                // No match: requested values are discarded for the default variant's params, else
                // the first variant's.
                val fallback = variants.firstOrNull { it.isDefault } ?: variants.first()
                params.clear()
                params.putAll(fallback.params)
            }
        }

        return ModelSelection(model = entry.id, params = params)
    }
}
