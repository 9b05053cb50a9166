/*
 * Checks how ModelSelectionResolver.normalize maps a saved model selection onto the catalog:
 * unknown models and parameter values fall back to defaults, an unmatched variant falls back to
 * the default variant, and an unhealthy catalog gives null.
 */
package ai.belnenix.core.store

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ModelSelectionResolverTest {
    /**
     * A parameter whose default is "high", with "low" and "high" as its only allowed values.
     */
    private val effort = ModelParamDef("effort", "Effort", default = "high",
        values = listOf(ModelParamValue("low", "Low"), ModelParamValue("high", "High")))
    /**
     * "opus" comes first and has no variants; "fast" has one variant, marked default, that pins
     * effort to "low".
     */
    private val catalog = ModelCatalogState(models = listOf(
        ModelEntryItem("opus", "Opus", "O", listOf(effort)),
        ModelEntryItem("fast", "Fast", "F", listOf(effort), variants = listOf(
            ModelVariantInfo(mapOf("effort" to "low"), isDefault = true))),
    ))

    @Test fun unknownModelAndValueFallBack() {
        val out = ModelSelectionResolver.normalize(catalog, ModelSelection("gone", mapOf("effort" to "max")))
        // "gone" is not in the catalog, so the first model, "opus", is used; "max" is not an
        // allowed value, so effort takes its default, "high".
        assertEquals(ModelSelection("opus", mapOf("effort" to "high")), out)
    }

    @Test fun unmatchedVariantTakesDefaultVariant() {
        val out = ModelSelectionResolver.normalize(catalog, ModelSelection("fast", mapOf("effort" to "high")))
        // "fast" with effort "high" matches none of its variants, so the default variant's "low"
        // is used.
        assertEquals(mapOf("effort" to "low"), out?.params)
    }

    @Test fun unhealthyCatalogGivesNull() {
        // Setting health to "down" makes normalize return null for a model that otherwise
        // resolves.
        assertNull(ModelSelectionResolver.normalize(catalog.copy(health = "down"), ModelSelection("opus")))
    }
}
