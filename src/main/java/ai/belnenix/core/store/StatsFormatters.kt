/*
 * Turns token counts and dollar amounts into short display strings, choosing the number of decimal
 * places by size.
 */
package ai.belnenix.core.store

/** Token / USD formatting. */
object StatsFormatters {
    fun tokens(n: Long): String {
        return when {
            // Thresholds are checked from largest down, so 1_500_000_000 misses this branch and
            // prints as 1.50B.
            n >= 100_000_000_000L -> String.format("%.1fB", n / 1_000_000_000.0)
            n >= 1_000_000_000L -> String.format("%.2fB", n / 1_000_000_000.0)
            n >= 1_000_000L -> String.format("%.1fM", n / 1_000_000.0)
            n >= 100_000L -> String.format("%.0fK", n / 1_000.0)
            n >= 1_000L -> String.format("%.1fK", n / 1_000.0)
            else -> n.coerceAtLeast(0).toString()
        }
    }

    fun usd(v: Double): String {
        return when {
            v <= 0.0 -> "$0.00"
            v >= 1000.0 -> String.format("$%,.0f", v)
            // Amounts under one cent keep three decimals, so 0.004 shows as $0.004 rather than
            // $0.00.
            v < 0.01 -> String.format("$%.3f", v)
            else -> String.format("$%.2f", v)
        }
    }
}
