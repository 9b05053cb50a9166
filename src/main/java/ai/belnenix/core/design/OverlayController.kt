package ai.belnenix.core.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the single active overlay: an action tray, a top menu or a confirmation. */
class OverlayController {

    /**
     * Action tray card; subtitle is optional and omitted when null.
     */
    data class TraySpec(
        val title: String,
        val subtitle: String? = null,
        val actions: List<TrayAction>,
    )

    /** Menu card; kept separate from [TraySpec] so only one overlay shows at a time. */
    data class TopMenuSpec(
        val actions: List<TrayAction>,
    )

    /** A modal confirmation that runs [onConfirm] when accepted. */
    data class ConfirmSpec(
        val title: String,
        val message: String,
        val confirmTitle: String,
        val cancelTitle: String? = null,
        val destructive: Boolean = false,
        val onConfirm: () -> Unit,
    )

    /**
     * At most one of these three is non-null after any show call; only the show methods and
     * dismiss write them, and Compose observes each.
     */
    var activeTray: TraySpec? by mutableStateOf(null)
        private set

    var activeTopMenu: TopMenuSpec? by mutableStateOf(null)
        private set

    var activeConfirm: ConfirmSpec? by mutableStateOf(null)
        private set

    fun showTray(title: String, subtitle: String? = null, actions: List<TrayAction>) {
        // Mutually exclusive — never stack two cards.
        activeTopMenu = null; activeConfirm = null
        activeTray = TraySpec(title, subtitle, actions)
    }

    fun showTopMenu(actions: List<TrayAction>) {
        // Same exclusivity rule as showTray: clear the other two before setting this one.
        activeTray = null; activeConfirm = null
        activeTopMenu = TopMenuSpec(actions)
    }

    /** Screens also name the message `body`, the button `actionTitle` / `confirmLabel` / `confirmText` and the callback `onAction`. */
    fun showConfirm(
        title: String, message: String? = null, confirmTitle: String? = null,
        cancelTitle: String? = null, destructive: Boolean = false,
        body: String? = null, actionTitle: String? = null, confirmLabel: String? = null, confirmText: String? = null,
        onAction: (() -> Unit)? = null,
        onConfirm: (() -> Unit)? = null,
    ) {
        activeTray = null; activeTopMenu = null
        activeConfirm = ConfirmSpec(
            title, message ?: body.orEmpty(), confirmTitle ?: actionTitle ?: confirmLabel ?: confirmText.orEmpty(),
            cancelTitle, destructive, onConfirm ?: onAction ?: {},
        )
    }

    /** A top menu of plain labelled items. */
    fun showMenu(items: List<Pair<String, () -> Unit>>) =
        showTopMenu(items.map { (label, action) -> TrayAction(label, onSelect = action) })

    /**
     * Clears all three regardless of which is showing, so it can close any overlay kind.
     */
    fun dismiss() {
        activeTray = null
        activeTopMenu = null
        activeConfirm = null
    }
}
