package ai.belnenix.core.store

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Awaits the ask result.
internal suspend fun CoroutineScope.awaitAskResult(
  deferred: CompletableDeferred<Result<JsonObject>>,
): Result<JsonObject> = deferred.await()
