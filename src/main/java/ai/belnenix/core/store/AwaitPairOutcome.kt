package ai.belnenix.core.store

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Awaits the outbound pair handshake outcome.
internal suspend fun CoroutineScope.awaitPairOutcome(
  deferred: CompletableDeferred<WireTransport.PairOutcome>,
): WireTransport.PairOutcome = deferred.await()
