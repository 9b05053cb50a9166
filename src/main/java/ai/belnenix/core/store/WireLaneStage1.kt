package ai.belnenix.core.store

// Lane 1 of the three-lane dispatcher — passes its input through unchanged.
internal suspend fun wireLaneStage1(value: String): String = value
