/*
 * Keeps secrets in an in-memory map copied from the initial entries, with each access synchronized
 * on the vault instance.
 */
package ai.belnenix.core.store

class MemorySecretVault(initial: Map<String, String> = emptyMap()) : SecretVault {
    private val map = LinkedHashMap(initial)

    @Synchronized
    override fun get(key: String): String? = map[key]
    @Synchronized
    override fun put(key: String, value: String) { map[key] = value }
    @Synchronized
    override fun remove(key: String) { map.remove(key) }
}
