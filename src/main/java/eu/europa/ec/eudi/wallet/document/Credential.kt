package eu.europa.ec.eudi.wallet.document

import androidx.biometric.BiometricPrompt
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.jca.JCAContext
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.util.Base64URL
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.eudi.sdjwt.HashAlgorithm
import eu.europa.ec.eudi.sdjwt.JsonPointer
import eu.europa.ec.eudi.sdjwt.KeyBindingSigner
import eu.europa.ec.eudi.sdjwt.SdJwt
import eu.europa.ec.eudi.sdjwt.present
import eu.europa.ec.eudi.sdjwt.recreateClaims
import eu.europa.ec.eudi.sdjwt.serializeWithKeyBinding
import eu.europa.ec.eudi.sdjwt.unverifiedIssuanceFrom
import java.security.PublicKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlin.jvm.JvmInline

/**
 * Represents a credential.
 */
sealed interface Credential {
    /**
     * The credential format like [Format.SD_JWT_VC], [Format.MSO_MDOC]
     */
    val format: Format

    /**
     * The public key of the keypair bound to the document.
     */
    val publicKey: PublicKey

    /**
     * The signer used to sign data using the algorithm defined in [SignatureAlgorithm]
     * @see Signer
     */
    val signer: Signer

    /**
     *  An enum class for supported credential formats.
     */
    enum class Format {
        /**
         * Keep this order, because value is derived from it.
         */
        SD_JWT_VC, MSO_MDOC;

        /**
         * The value is the enum ordinal, so SD_JWT_VC is 0 and MSO_MDOC is 1. Reordering or
         * inserting entries changes the values of existing formats.
         */
        val value: Long
            get() = ordinal.toLong()
    }

    /**
     * A credential that has been issued by the issuer and is ready to be used for presentation.
     */
    sealed interface IssuedCredential : Credential {
        /**
         * The decoded credential claims as a [JsonObject].
         */
        val json: JsonObject


        /**
         * Retrieves an element from the credential data given its path.
         *
         * @param elementPointer The path of the element identifier in the credential.
         * @return The element if found, null otherwise.
         */
        fun element(elementPointer: ElementPointer): JsonElement? {
            var currentElement: JsonElement? = json
            // Each key descends one level, and only through JsonObject nodes. A missing key or a
            // non-object node in the middle (an array or a primitive) makes the rest of the walk
            // stay null.
            elementPointer.forEach { key ->
                currentElement =
                    currentElement?.let { if (it is JsonObject) it[key] else null }
            }
            // With an empty pointer the whole json object is returned. For example, ["address",
            // "city"] yields json["address"]["city"], or null if "address" is absent or not an
            // object.
            return currentElement
        }

        /**
         * The instant at which the credential is issued aka valid from.
         */
        val notBefore: Instant?

        /**
         * The instant at which the credential expires.
         */
        val notAfter: Instant?

        /**
         * A credential in SD-JWT-VC format.
         *
         * The [data] holds the issued SD-JWT in its compact serialization.
         */
        data class SdJwtVc(
            override val signer: Signer,
            override val publicKey: PublicKey,
            val data: String,
        ) : IssuedCredential {
            override val format: Format = Format.SD_JWT_VC

            /**
             * The claims recreated from the SD-JWT, including the disclosed ones.
             */
            override val json: JsonObject by lazy {
                // The SD-JWT is parsed without signature verification. Claims are recreated with
                // the disclosed values. A parse failure is thrown on access, not at construction.
                SdJwt.unverifiedIssuanceFrom(data)
                    .getOrThrow()
                    .let { issuance ->
                        issuance.recreateClaims { it.second }
                    }
            }

            override val notBefore: Instant?
                get() = try {
                    // A missing "nbf", a non-integer value or a failure to parse data all end up
                    // in the catch and give null.
                    Instant.ofEpochSecond(json["nbf"]!!.jsonPrimitive.long)
                } catch (e: Exception) {
                    null
                }

            override val notAfter: Instant?
                get() = try {
                    // The same handling as notBefore applies here to the "exp" claim.
                    Instant.ofEpochSecond(json["exp"]!!.jsonPrimitive.long)
                } catch (e: Exception) {
                    null
                }

            /**
             * Presents the SD-JWT-VC.
             * @param elements the elements to be presented
             * @param nonce the nonce put in the key binding JWT
             * @param audience the audience put in the key binding JWT
             * @param transactionDataHashes the transaction data hashes put in the key binding JWT, if any
             * @param transactionDataHashesAlg the algorithm of the transaction data hashes, if any
             * @return the result of the presentation
             */
            fun present(
                elements: List<ElementPointer>,
                nonce: String,
                audience: String,
                transactionDataHashes: List<String>? = null,
                transactionDataHashesAlg: String? = null,
            ): PresentationResult = try {
                // The compact data is parsed again here instead of reusing json. Parsing is
                // unverified, and a failure is caught and returned as Failure.
                val issuance = SdJwt.unverifiedIssuanceFrom(data).getOrThrow()
                // Each ElementPointer's keys are folded onto the root JSON pointer, so ["address",
                // "city"] becomes /address/city.
                val pointers = elements.map { element ->
                    element.fold(JsonPointer.root) { pointer, key -> pointer.child(key) }
                }
                // Duplicate pointers collapse in the set. A null presentation leads to the
                // IllegalStateException below.
                val presentation = issuance.present(pointers.toSet())
                val disclosedDoc =
                    presentation?.serializeWithKeyBinding(
                        serializeIssuerJwt = { it.first },
                        hashAlgorithm = HashAlgorithm.SHA_256,
                        keyBindingSigner = object : KeyBindingSigner {
                            // This throws if the bound key is not an EC public key. The key is
                            // declared as P-256, and that must match the key actually held by
                            // signer. Exceptions raised while building it are caught below and
                            // become Failure.
                            override val publicKey: ECKey = ECKey.Builder(
                                Curve.P_256,
                                this@SdJwtVc.publicKey as ECPublicKey,
                            ).build()
                            // ES256 must stay consistent with the SHA256_WITH_ECDSA algorithm
                            // passed to signer and with the P-256 curve above.
                            override val signAlgorithm: JWSAlgorithm = JWSAlgorithm.ES256
                            // The JCA context is not used for signing here, because sign delegates
                            // to signer.
                            override fun getJCAContext(): JCAContext = JCAContext()
                            override fun sign(
                                header: JWSHeader,
                                signingInput: ByteArray,
                            ): Base64URL =
                                when (val result =
                                    signer.sign(signingInput, SignatureAlgorithm.SHA256_WITH_ECDSA)) {
                                    is Signer.SignResult.Failure -> throw result.throwable
                                    is Signer.SignResult.Success -> Base64URL.encode(result.signature)
                                    // Passes through the signing untouched, as a JOSEException,
                                    // and becomes UserAuthRequired below.
                                    is Signer.SignResult.UserAuthRequired ->
                                        throw UserAuthRequiredException(result.signature)
                                }
                        },
                        kbJwtClaims = {
                            audience(audience)
                            claim("nonce", nonce)
                            transactionDataHashes?.let { claim(
                                "transaction_data_hashes",
                                it
                            ) }
                            transactionDataHashesAlg?.let {
                                // Both transaction data claims are added independently, and each
                                // only when its argument is non-null.
                                claim("transaction_data_hashes_alg", it)
                            }
                        },
                    )
                // The serialized SD-JWT with its key binding JWT is returned as UTF-8 bytes.
                disclosedDoc?.let { PresentationResult.Success(it.toByteArray()) }
                    ?: throw IllegalStateException("Failed presenting SD-JWT")
            } catch (e: UserAuthRequiredException) {
                PresentationResult.UserAuthRequired(BiometricPrompt.CryptoObject(e.signature))
            } catch (e: Exception) {
                // Every other Exception from parsing, key conversion or serialization is reported as
                // Failure instead of being thrown.
                PresentationResult.Failure(e)
            }

            /**
             * Represents the result of a presentation.
             */
            sealed interface PresentationResult {

                /**
                 * Represents a successful presentation. Contains the disclosed document as a [ByteArray].
                 * @property disclosedDocument The disclosed document.
                 */
                @JvmInline
                value class Success(val disclosedDocument: ByteArray) : PresentationResult

                /**
                 * Represents a failure in the presentation. Contains the throwable that caused the failure.
                 * @property throwable The throwable that caused the failure.
                 */

                @JvmInline
                value class Failure(val throwable: Throwable) :
                    PresentationResult

                /**
                 * Represents a case where user authentication is required.
                 * @property cryptoObject The [BiometricPrompt.CryptoObject]
                 */
                @JvmInline
                value class UserAuthRequired(val cryptoObject: BiometricPrompt.CryptoObject) :
                    PresentationResult

            }

            private class UserAuthRequiredException(val signature: Signature) :
                JOSEException("User authentication required")
        }

        /**
         * A credential in mso_mdoc format, holding the document as raw bytes: the IssuerSigned
         * structure of ISO/IEC 18013-5 in CBOR, with its nameSpaces and issuerAuth.
         */
        data class MsoMdoc(
            override val signer: Signer,
            override val publicKey: PublicKey,
            val data: ByteArray,
        ) : IssuedCredential {
            override val format: Format = Format.MSO_MDOC

            // Decoded once for json and validity; bytes that can't be read throw on each access.
            private val issuerSigned: CBORObject by lazy { CBORObject.DecodeFromBytes(data) }

            /**
             * Each namespace as an object of its elements, read from the tag-24 IssuerSignedItems.
             * Byte strings become base64url text. Like SdJwtVc's, it throws on access when the
             * bytes can't be read.
             */
            override val json: JsonObject by lazy {
                buildJsonObject {
                    issuerSigned["nameSpaces"].entries.forEach { (nameSpace, items) ->
                        put(nameSpace.AsString(), buildJsonObject {
                            items.values.forEach { taggedItem ->
                                val item = CBORObject.DecodeFromBytes(taggedItem.GetByteString())
                                put(
                                    item["elementIdentifier"].AsString(),
                                    Json.parseToJsonElement(item["elementValue"].ToJSONString()),
                                )
                            }
                        })
                    }
                }
            }

            override val notBefore: Instant?
                get() = validity("validFrom")

            override val notAfter: Instant?
                get() = validity("validUntil")

            /**
             * Reads an instant of the validityInfo of the MSO, the tag-24 payload of issuerAuth, a
             * COSE_Sign1 array. Bytes that can't be read, or a missing instant, give null.
             */
            private fun validity(key: String): Instant? = try {
                val payload = issuerSigned["issuerAuth"][2].GetByteString()
                val mso = CBORObject.DecodeFromBytes(CBORObject.DecodeFromBytes(payload).GetByteString())
                Instant.parse(mso["validityInfo"][key].AsString())
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Represents a credential that has not been issued yet. This state can be used for an issuance process.
     */
    data class UnissuedCredential(
        override val format: Format,
        override val signer: Signer,
        override val publicKey: PublicKey,
        val keyAttestation: List<X509Certificate>,
    ) : Credential

    /**
     * Signs data with the key bound to the credential.
     */
    fun interface Signer {
        /**
         * Signs data using the [SignatureAlgorithm]
         * @param dataToSign The data to sign
         * @param algorithm The algorithm to use
         * @return The result of the signing operation
         */
        fun sign(dataToSign: ByteArray, algorithm: SignatureAlgorithm): SignResult

        /**
         * Represents the result of a signing operation.
         */
        sealed interface SignResult {
            /**
             * Represents a successful signing operation. Contains the signature as a [ByteArray].
             * @property signature The signature.
             */
            @JvmInline
            value class Success(val signature: ByteArray) : SignResult

            /**
             * Represents a failure in the signing operation. Contains the throwable that caused the failure.
             * @property throwable The throwable that caused the failure.
             */
            @JvmInline
            value class Failure(val throwable: Throwable) : SignResult

            /**
             * Represents a case where user authentication is required. Contains the authentication signature.
             * @property signature The authentication signature.
             */
            @JvmInline
            value class UserAuthRequired(val signature: Signature) : SignResult
        }
    }
}
