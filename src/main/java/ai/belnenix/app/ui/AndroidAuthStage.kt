package ai.belnenix.app.ui

/** Sign-in screen stages. */
internal enum class AndroidAuthStage { ENTRY, OTP }
