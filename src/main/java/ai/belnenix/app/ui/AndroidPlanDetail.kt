package ai.belnenix.app.ui

/** Display values for one plan. */
internal data class AndroidPlanDetail(
    val id: String,
    val title: String,
    val tagline: String,
    val credits: String,
    val dollarHint: String,
    val scenesValue: String,
    val dataSyncValue: String,
    val mediaSyncValue: String,
    val maxHomesValue: String,
)
