/*
 * Shared test fixtures. A P-256 holder key pair and a Signer over it are made once, and builders
 * turn a claims map or JSON string into a compact SD-JWT, an SdJwtVc and an issued document. The
 * holder key also signs the issuer JWT, so one key serves both roles.
 */
package eu.europa.ec

import com.authlete.sd.Disclosure
import com.authlete.sd.SDJWT
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.util.JSONObjectUtils
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import eu.europa.ec.eudi.wallet.document.Credential
import eu.europa.ec.eudi.wallet.document.Credential.IssuedCredential.SdJwtVc
import eu.europa.ec.eudi.wallet.document.Document
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECGenParameterSpec

/**
 * A top-level val, so the key is generated once and every test shares it. This lets tests verify
 * KB-JWTs with holderKey.public.
 */
val holderKey: KeyPair = KeyPairGenerator.getInstance("EC")
    .apply { initialize(ECGenParameterSpec("secp256r1")) }
    .generateKeyPair()

/** The holder's signer, giving the R || S signature that a JWS takes. */
val holderSigner = Credential.Signer { dataToSign, _ ->
    Signature.getInstance("SHA256withECDSAinP1363Format").run {
        initSign(holderKey.private)
        update(dataToSign)
        Credential.Signer.SignResult.Success(sign())
    }
}

/** A compact SD-JWT of [claims] with [disclosures]; nothing verifies its issuer signature. */
fun sdJwt(claims: Map<String, Any?>, disclosures: List<Disclosure> = emptyList()): String {
    // JWTClaimsSet.parse takes the map as is, so any _sd, _sd_alg or digests a test puts in reach
    // the JWT unchanged.
    val jwt = SignedJWT(JWSHeader(JWSAlgorithm.ES256), JWTClaimsSet.parse(claims))
        .apply { sign(ECDSASigner(holderKey.private as ECPrivateKey)) }
    // SDJWT.toString writes the issuer JWT and then each disclosure, each followed by ~, with no
    // KB-JWT after them.
    return SDJWT(jwt.serialize(), disclosures).toString()
}

/**
 * Every credential built here is bound to the shared holder key and signer.
 */
fun sdJwtVc(compact: String) = SdJwtVc(holderSigner, holderKey.public, compact)

/** An issued SD-JWT VC document of [type] whose claims are the JSON object [claims]. */
fun document(type: String, claims: String) =
    Document.IssuedDocument(type, sdJwtVc(sdJwt(JSONObjectUtils.parse(claims))))
