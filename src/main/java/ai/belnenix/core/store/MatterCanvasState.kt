/*
 * Holds one serializable snapshot of a matter canvas: its text, status, activity, moment and run
 * feeds with paging cursors, sessions, workers and deliverables, plus two flags derived from the
 * status string.
 */
package ai.belnenix.core.store

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; ownerSession is built from slug, so slug "tax"
 * gives "rv-m-tax".
 */
@Serializable
data class MatterCanvasState(
    val slug: String,
    val title: String,
    val spaceKey: String,
    val statusLine: String,
    val status: String = "active", // active | paused | closed
    val activity: String = "idle",
    val soulId: String? = null,
    val engine: String? = null,
    val ownerSession: String = "rv-m-$slug",
    val pinnedJudgmentQuestion: String? = null,
    val matterMarkdown: String,
    val notes: String? = null,
    val activityFeed: List<String>,
    val moments: List<MatterMomentItem> = emptyList(),
    val running: List<MatterRunningEntry> = emptyList(),
    val runs: List<MatterRunEntry> = emptyList(),
    val unreadMoments: Int = 0,
    val updatedAt: String? = null,
    val lastError: String? = null,
    val hasMoreMoments: Boolean = false,
    val nextMomentsOffset: Int? = null,
    val hasMoreRuns: Boolean = false,
    val nextRunsOffset: Int? = null,
    val sessionIds: List<String>,
    val workers: List<MatterWorkerRoutine>,
    val deliverables: List<MatterDeliverable>,
) {
    /**
     * Exact, case-sensitive match, so "Closed" or any other text counts as neither closed nor
     * paused.
     */
    val isClosed: Boolean get() = status == "closed"
    val isPaused: Boolean get() = status == "paused"
}
