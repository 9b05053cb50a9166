/*
 * Turns a file path into an opened remote file: each call launches a coroutine in the captured
 * scope that asks the store for the file, and only a non-null result is written to
 * openedRemoteFile, so a null leaves the earlier value in place.
 */
package ai.belnenix.app.ui

import ai.belnenix.core.store.HomeStore
import ai.belnenix.core.store.SessionRow
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RemoteFileOpener(
    private val coroutineScope: CoroutineScope,
    private val store: HomeStore,
    private val sessionId: String,
    private val row: SessionRow,
    private val openedRemoteFile: MutableState<HomeStore.RemoteFileOpened?>,
) : (String) -> Unit {
    override operator fun invoke(filePath: String) {
        // The launch returns at once, so the caller never waits for the request.
        coroutineScope.launch(block = openRemoteFileBlock(store, sessionId, filePath, row, openedRemoteFile))
    }
}

/** Loads [filePath] of the session and, once it has arrived, opens it in the file viewer. */
private fun openRemoteFileBlock(
    store: HomeStore,
    sessionId: String,
    filePath: String,
    row: SessionRow,
    openedRemoteFile: MutableState<HomeStore.RemoteFileOpened?>,
): suspend CoroutineScope.() -> Unit = {
    store.remoteFileViewerRequest(sessionId, row, filePath)?.let { openedRemoteFile.value = it }
}
