/*
 * A path into a credential's claims. key() appends to a copy of the list, so a pointer never
 * changes, and root, the empty path, can be shared.
 */
package eu.europa.ec.eudi.wallet.document

/**
 * The path of an element in a credential, one key per level, starting from [root].
 */
data class ElementPointer(private val keys: List<String>) : Iterable<String> by keys {

    /**
     * A pointer one level deeper, to [key] under this one.
     */
    fun key(key: String): ElementPointer = ElementPointer(keys + key)

    companion object {
        val root = ElementPointer(emptyList())
    }
}
