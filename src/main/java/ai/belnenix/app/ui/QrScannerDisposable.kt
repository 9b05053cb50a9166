/*
 * Releases a barcode scanner and its analysis executor together when a DisposableEffect leaves
 * composition.
 */
package ai.belnenix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

internal class QrScannerDisposable(
  private val scanner: BarcodeScanner,
  private val analysisExecutor: ExecutorService,
) : DisposableEffectResult {
  override fun dispose() {
    scanner.close()
    // shutdown lets tasks already queued finish but accepts no new ones.
    analysisExecutor.shutdown()
  }
}
