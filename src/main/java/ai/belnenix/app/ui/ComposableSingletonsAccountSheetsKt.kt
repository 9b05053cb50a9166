package ai.belnenix.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Shared composable lambdas of the account sheets. */
object ComposableSingletonsAccountSheetsKt {
    /** Google glyph icon. */
    @Suppress("UNCHECKED_CAST")
    internal var lambda1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1863447171,
        false, ComposableSingletonsAccountSheetsKt1
    ) as Function2<Composer, Int, Unit>
        /**
         * Readable across the module but reassignable only inside this object, so every caller
         * gets the same lambda instance.
         */
        private set

}
