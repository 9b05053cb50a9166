/*
 * Wraps a call to buildMeScreenList in an object that implements the function type (LazyListScope)
 * -> Unit, so it can be passed wherever list content is expected. The constructor captures the
 * fifteen dependencies once. Each invocation forwards them, together with the scope it receives,
 * to buildMeScreenList. The MutableState fields are the caller's own state objects, held by
 * reference, so any edits made through them by the list are visible to the caller and to other
 * holders.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.design.OverlayController
import ai.belnenix.core.design.BelnenixPalette
import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.MachineInfo
import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * 持有 [buildMeScreenList] 的全部依赖，对外只暴露一个 `(LazyListScope) -> Unit` lambda。
 */
class MeScreenListBuilder(
    private val machineInfo: MachineInfo,
    private val homeStore: HomeStore,
    private val palette: BelnenixPalette,
    private val aboutOpen: MutableState<Boolean>,
    private val overlayController: OverlayController,
    private val urlDraft: MutableState<String>,
    private val tokenDraft: MutableState<String>,
    private val addSourceError: MutableState<String?>,
    private val addKind: MutableState<AddKind?>,
    private val addNameDraft: MutableState<String>,
    private val context: Context,
    private val addUrlDraft: MutableState<String>,
    private val addModelDraft: MutableState<String>,
    private val addTokenDraft: MutableState<String>,
    private val sheets: MeSheetFlags,
) : (LazyListScope) -> Unit {

    /**
     * Keeps no state of its own between calls, so every invocation builds the items from whatever
     * the held states contain at that moment.
     */
    override fun invoke(scope: LazyListScope) {
        // Arguments are passed by name because urlDraft, tokenDraft, addNameDraft, addUrlDraft,
        // addModelDraft and addTokenDraft share the type MutableState<String>, so a positional
        // mix-up would still compile.
        buildMeScreenList(
            machineInfo = machineInfo,
            homeStore = homeStore,
            palette = palette,
            aboutOpen = aboutOpen,
            overlayController = overlayController,
            urlDraft = urlDraft,
            tokenDraft = tokenDraft,
            addSourceError = addSourceError,
            addKind = addKind,
            addNameDraft = addNameDraft,
            context = context,
            addUrlDraft = addUrlDraft,
            addModelDraft = addModelDraft,
            addTokenDraft = addTokenDraft,
            sheets = sheets,
            scope = scope,
        )
    }
}
