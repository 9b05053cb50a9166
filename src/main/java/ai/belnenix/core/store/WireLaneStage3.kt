package ai.belnenix.core.store

// Lane 3 of the three-lane dispatcher — passes its input through unchanged.
internal suspend fun wireLaneStage3(value: String): String = value
