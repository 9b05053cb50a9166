package ai.belnenix.core.store

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Awaits the ask result.
internal suspend fun CoroutineScope.awaitAskResult(
  deferred: CompletableDeferred<Result<kotlinx.serialization.json.JsonObject>>,
): Result<kotlinx.serialization.json.JsonObject> = deferred.await()
