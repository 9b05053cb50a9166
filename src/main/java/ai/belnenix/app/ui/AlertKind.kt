package ai.belnenix.app.ui

/** GitHub-style alert kind. */
enum class AlertKind { NOTE, TIP, IMPORTANT, WARNING, CAUTION }
