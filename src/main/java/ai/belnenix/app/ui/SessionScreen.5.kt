/*
 * Private extension functions that read or replace the value held in Compose state objects for the
 * session screen and the stream item block.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.StreamItem
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// State accessors backing the stream item block.
private fun MutableState<Boolean>.readStreamFlag(): Boolean = value

/**
 * Writing to a MutableState's value notifies Compose, so composables that read this flag are
 * recomposed.
 */
private fun MutableState<Boolean>.setStreamFlag(value: Boolean) {
    this.value = value
}

// State accessors backing the session screen.
private fun MutableState<String>.setSessionText(value: String) {
    this.value = value
}

private fun MutableState<StreamItem.InteractiveArtifact?>.setInteractiveArtifact(
    value: StreamItem.InteractiveArtifact?,
) {
    this.value = value
}

private fun MutableState<HomeStore.RemoteFileOpened?>.setRemoteFileOpened(
    value: HomeStore.RemoteFileOpened?,
) {
    this.value = value
}

/**
 * A null value is stored as given, so the selection ends up empty.
 */
private fun MutableState<String?>.setSessionSelection(value: String?) {
    this.value = value
}

private fun MutableState<String>.setSessionFilter(value: String) {
    this.value = value
}

private fun MutableState<String?>.setSessionQuery(value: String?) {
    this.value = value
}

/**
 * Declared on read-only State, so it accepts both MutableState and derived state.
 */
private fun State<Boolean>.readSessionFlag(): Boolean = value

private fun State<Boolean>.readPanelFlag(): Boolean = value
