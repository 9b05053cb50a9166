package ai.belnenix.core.store

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject

/**
 * Suspends until the response to a write has been delivered to [deferred].
 */
internal suspend fun awaitWriteResult(deferred: CompletableDeferred<Result<JsonObject>>): Result<JsonObject> =
    deferred.await()
