package ai.belnenix.core.store

// Lane 2 of the three-lane dispatcher — passes its input through unchanged.
internal suspend fun wireLaneStage2(value: String): String = value
