/*
 * Exercises the two credential kinds. The SD-JWT VC is built from hand-made disclosures, including
 * an address object with its own _sd and an array element. Its tests cover reading elements by
 * pointer, the recreated JSON, nbf and exp, and that present keeps only the needed disclosures and
 * signs a KB-JWT with the holder key. For mso_mdoc, IssuerSigned CBOR is built by hand to check
 * namespaced elements and validity.
 */
package eu.europa.ec.eudi.wallet.document

import com.authlete.sd.Disclosure
import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.util.Base64URL
import com.nimbusds.jwt.SignedJWT
import com.upokecenter.cbor.CBORObject
import eu.europa.ec.corelogic.model.DocumentSchema
import eu.europa.ec.eudi.wallet.document.Credential.IssuedCredential.SdJwtVc.PresentationResult
import eu.europa.ec.eudi.wallet.document.ElementPointer.Companion.root
import eu.europa.ec.holderKey
import eu.europa.ec.holderSigner
import eu.europa.ec.sdJwt
import eu.europa.ec.sdJwtVc
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class CredentialTest {
    private val givenName = Disclosure("given_name", "Erika")
    private val ageOver18 = Disclosure("age_over_18", true)
    /**
     * locality's digest sits only in address's own _sd, so revealing locality needs the address
     * disclosure too.
     */
    private val locality = Disclosure("locality", "Berlin")
    private val address = Disclosure("address", mapOf("country" to "DE", "_sd" to listOf(locality.digest())))
    /**
     * An array-element disclosure with no claim name; toArrayElement puts its digest into the
     * nationalities array.
     */
    private val nationality = Disclosure("DE")
    /**
     * nbf 1767225600 and exp 1798761600 are the epoch seconds of the instants asserted below. _sd
     * holds only top-level digests, so locality and DE are reachable only through address and the
     * array.
     */
    private val credential = sdJwtVc(
        sdJwt(
            mapOf(
                "vct" to "urn:eu.europa.ec.eudi:pid:1", "nbf" to 1767225600, "exp" to 1798761600,
                "_sd" to listOf(givenName, ageOver18, address).map { it.digest() }, "_sd_alg" to "sha-256",
                "nationalities" to listOf(nationality.toArrayElement(), "FR"),
            ),
            listOf(givenName, ageOver18, address, locality, nationality),
        ),
    )

    /**
     * Hashes are passed through, and sha-256 as their algorithm only when hashes are given; the of
     * parameter defaults to the shared credential.
     */
    private fun present(vararg elements: ElementPointer, hashes: List<String>? = null, of: Credential.IssuedCredential.SdJwtVc = credential) =
        of.present(elements.toList(), "nonce-1", "https://verifier.example", hashes, hashes?.let { "sha-256" })

    /**
     * Fails the test unless present succeeded, then splits the compact form on ~ into the issuer
     * JWT, the disclosures and the KB-JWT.
     */
    private fun disclosed(result: PresentationResult) = String(assertIs<PresentationResult.Success>(result).disclosedDocument).split("~")

    @Test
    fun `element walks down objects and gives null where the path leaves them`() {
        assertEquals(JsonPrimitive("Erika"), credential.element(DocumentSchema.Pid.givenName))
        assertEquals(JsonPrimitive("Berlin"), credential.element(root.key("address").key("locality")))
        // address has no street, so the result is null.
        assertNull(credential.element(root.key("address").key("street")))
        // given_name is a string, so going below it gives null rather than failing.
        assertNull(credential.element(root.key("given_name").key("first")))
        // element does not reach array items by index, though present accepts the same pointer
        // below.
        assertNull(credential.element(root.key("nationalities").key("0")))
        // The root pointer gives the whole recreated JSON.
        assertEquals(credential.json, credential.element(root))
    }

    @Test
    fun `SD-JWT VC recreates its disclosed claims and reads its validity`() {
        // Every disclosure is in place, _sd and _sd_alg are gone, and the array element DE is back
        // ahead of FR.
        assertEquals(
            Json.parseToJsonElement(
                """{"vct":"urn:eu.europa.ec.eudi:pid:1","nbf":1767225600,"exp":1798761600,"given_name":"Erika",
                    "age_over_18":true,"address":{"country":"DE","locality":"Berlin"},"nationalities":["DE","FR"]}""",
            ),
            credential.json,
        )
        assertEquals(Instant.parse("2026-01-01T00:00:00Z"), credential.notBefore)
        assertEquals(Instant.parse("2027-01-01T00:00:00Z"), credential.notAfter)
        // A credential without nbf or exp gives null validity rather than an error.
        val withoutValidity = sdJwtVc(sdJwt(mapOf("vct" to "urn:eu.europa.ec.eudi:pid:1")))
        assertEquals(listOf(null, null), listOf(withoutValidity.notBefore, withoutValidity.notAfter))
        // An unparsable string also gives null validity, but reading json throws, so the validity
        // getters absorb the parse failure and json does not.
        val unreadable = sdJwtVc("not an SD-JWT")
        assertEquals(listOf(null, null), listOf(unreadable.notBefore, unreadable.notAfter))
        assertFails { unreadable.json }
    }

    @Test
    fun `present discloses only what is asked for, bound to the holder's key`() {
        // Asks for a top-level claim, a whole object and an array element by its index 0.
        val parts = disclosed(present(DocumentSchema.Pid.givenName, root.key("address"), root.key("nationalities").key("0")))
        // A claim's own disclosure, those nested under it, and those of the objects above it
        assertEquals(listOf(givenName, address, locality, nationality).map { it.disclosure }, parts.subList(1, parts.size - 1))
        // Asking for locality alone still brings address, whose _sd holds locality's digest, but
        // neither given_name nor the array element.
        assertEquals(listOf(address, locality).map { it.disclosure }, disclosed(present(root.key("address").key("locality"))).let { it.subList(1, it.size - 1) })

        // The last part is the KB-JWT; it must verify with the holder's public key and carry typ
        // kb+jwt.
        val kbJwt = SignedJWT.parse(parts.last())
        assertTrue(kbJwt.verify(ECDSAVerifier(holderKey.public as ECPublicKey)))
        assertEquals(JOSEObjectType("kb+jwt"), kbJwt.header.type)
        val claims = kbJwt.jwtClaimsSet
        // sd_hash covers everything before the KB-JWT, including the trailing ~, so the parts
        // without the last one are rejoined with that ~ and hashed with SHA-256, then
        // base64url-encoded.
        val sdHash = MessageDigest.getInstance("SHA-256").digest(parts.dropLast(1).joinToString("~", postfix = "~").toByteArray())
        assertEquals(listOf("https://verifier.example"), claims.audience)
        assertEquals("nonce-1", claims.getStringClaim("nonce"))
        assertEquals(Base64URL.encode(sdHash).toString(), claims.getStringClaim("sd_hash"))
        // Without hashes, neither transaction-data claim is written at all.
        assertEquals(listOf(null, null), listOf(claims.getClaim("transaction_data_hashes"), claims.getClaim("transaction_data_hashes_alg")))

        // One hash makes present add it as a list, with sha-256 as its algorithm.
        val withHashes = SignedJWT.parse(disclosed(present(DocumentSchema.Pid.givenName, hashes = listOf("aGFzaA"))).last()).jwtClaimsSet
        assertEquals(listOf("aGFzaA"), withHashes.getStringListClaim("transaction_data_hashes"))
        assertEquals("sha-256", withHashes.getStringClaim("transaction_data_hashes_alg"))
    }

    @Test
    fun `present fails for a pointer to no claim or a key that is not EC, and asks for user authentication`() {
        // birth_date is no claim of this SD-JWT, so present gives Failure rather than an empty
        // disclosure.
        assertIs<PresentationResult.Failure>(present(root.key("birth_date")))
        val rsaKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().public
        // A public key that is not EC also makes present fail.
        assertIs<PresentationResult.Failure>(present(DocumentSchema.Pid.givenName, of = credential.copy(publicKey = rsaKey)))
        val signature = Signature.getInstance("SHA256withECDSA")
        // When the signer answers UserAuthRequired, that very Signature must come back inside the
        // result's CryptoObject.
        val locked = credential.copy(signer = { _, _ -> Credential.Signer.SignResult.UserAuthRequired(signature) })
        assertSame(signature, assertIs<PresentationResult.UserAuthRequired>(present(DocumentSchema.Pid.givenName, of = locked)).cryptoObject.signature)
    }

    @Test
    fun `mso_mdoc reads its namespaces and validity from the IssuerSigned CBOR`() {
        // In CBOR, tag 24 marks embedded encoded CBOR, tag 0 a date-time string and tag 1004 a
        // full-date string.
        fun tagged(value: Any, tag: Int) = CBORObject.FromObjectAndTag(value, tag)
        // Each item is a map with only elementIdentifier and elementValue, encoded and wrapped in
        // tag 24.
        fun items(vararg elements: Pair<String, Any>) = CBORObject.NewArray().apply {
            elements.forEach { (id, value) ->
                Add(tagged(CBORObject.NewMap().Add("elementIdentifier", id).Add("elementValue", value).EncodeToBytes(), 24))
            }
        }
        val validity = CBORObject.NewMap()
            .Add("validFrom", tagged("2026-01-01T00:00:00Z", 0)).Add("validUntil", tagged("2027-01-01T00:00:00Z", 0))
        // The MSO is itself tag-24 CBOR placed as the third of issuerAuth's four entries; validity
        // is read from it while the other entries are empty.
        val mso = tagged(CBORObject.NewMap().Add("validityInfo", validity).EncodeToBytes(), 24)
        val issuerSigned = CBORObject.NewMap()
            .Add("nameSpaces", CBORObject.NewMap()
                .Add("org.iso.18013.5.1", items("family_name" to "Mustermann", "age_over_18" to true, "portrait" to byteArrayOf(1, 2, 3)))
                .Add("org.iso.18013.5.1.aamva", items("birth_date" to tagged("1990-01-01", 1004))))
            .Add("issuerAuth", CBORObject.NewArray().Add(ByteArray(0)).Add(CBORObject.NewMap()).Add(mso.EncodeToBytes()).Add(ByteArray(64)))
        val mdoc = Credential.IssuedCredential.MsoMdoc(holderSigner, holderKey.public, issuerSigned.EncodeToBytes())

        // The portrait bytes 1, 2, 3 come back base64-encoded as AQID, and the tag-1004 date comes
        // back as its plain string.
        assertEquals(
            listOf(JsonPrimitive("Mustermann"), JsonPrimitive(true), JsonPrimitive("AQID"), JsonPrimitive("1990-01-01")),
            listOf("family_name", "age_over_18", "portrait").map { mdoc.element(root.key("org.iso.18013.5.1").key(it)) } +
                mdoc.element(root.key("org.iso.18013.5.1.aamva").key("birth_date")),
        )
        assertEquals(Instant.parse("2026-01-01T00:00:00Z"), mdoc.notBefore)
        assertEquals(Instant.parse("2027-01-01T00:00:00Z"), mdoc.notAfter)
        // Bytes that are not CBOR give null validity rather than throwing.
        val notCbor = mdoc.copy(data = "not CBOR".toByteArray())
        assertEquals(listOf(null, null), listOf(notCbor.notBefore, notCbor.notAfter))
    }
}
