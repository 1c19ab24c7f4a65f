/*
 * A wallet document, keyed by its type string. An issued one carries the credential that is read
 * and presented.
 */
package eu.europa.ec.eudi.wallet.document

/**
 * A document of the wallet, identified by its [type] string.
 */
sealed interface Document {
    val type: String

    /**
     * A document whose credential has been issued and can be read and presented.
     */
    data class IssuedDocument(
        override val type: String,
        val credential: Credential.IssuedCredential,
    ) : Document
}
