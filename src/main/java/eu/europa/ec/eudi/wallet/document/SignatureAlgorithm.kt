/*
 * The only algorithm a Signer is asked to sign with: SHA-256 with ECDSA.
 */
package eu.europa.ec.eudi.wallet.document

/**
 * The algorithms a [Credential.Signer] is asked to sign with.
 */
enum class SignatureAlgorithm {
    SHA256_WITH_ECDSA,
}
