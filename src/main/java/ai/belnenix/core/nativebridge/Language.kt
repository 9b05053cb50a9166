/*
 * Returns the Chinese string only when the default locale's language is zh, otherwise English.
 */
package ai.belnenix.core.nativebridge

import java.util.Locale

internal fun localizedText(en: String, zh: String): String =
  if (Locale.getDefault().language.equals("zh", ignoreCase = true)) zh else en
