/*
 * Declares a contract for storing string values under string keys, where get returns a nullable
 * value.
 */
package ai.belnenix.core.store

interface SecretVault {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
