/*
 * Runs the library end to end on one made-up PID. It makes a P-256 holder key and a Signer over
 * it, builds an issuer-signed SD-JWT whose four claims are all selectively disclosable and whose
 * cnf holds the holder's public JWK, and wraps it as an issued document. A request with that
 * document as its only candidate is resolved, and its single candidate is answered with a
 * disclosure of given_name and age_over_18. The credential is then presented with a nonce and
 * audience. The issuer key is generated inline and not kept; only the holder key lives on, because
 * both the Signer and cnf need it.
 */
package example

import com.authlete.sd.SDJWT
import com.authlete.sd.SDObjectBuilder
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.gen.ECKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import eu.europa.ec.corelogic.model.DocumentSchema
import eu.europa.ec.corelogic.model.DocumentType
import eu.europa.ec.corelogic.model.attributes
import eu.europa.ec.corelogic.model.resolve
import eu.europa.ec.eudi.wallet.document.Credential
import eu.europa.ec.eudi.wallet.document.Credential.IssuedCredential.SdJwtVc
import eu.europa.ec.eudi.wallet.document.Document
import eu.europa.ec.eudi.wallet.document.ElementPointer
import eu.europa.ec.eudi.wallet.presentation.DocumentDisclosure
import eu.europa.ec.eudi.wallet.presentation.DocumentDisclosureCandidate
import eu.europa.ec.eudi.wallet.presentation.DocumentRequest
import eu.europa.ec.eudi.wallet.presentation.PresentationRequest
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * The caller's part: a holder key with its Signer, an issued SD-JWT PID bound to it, and a
 * verifier's request for it; then the library reads, resolves and presents it.
 */
fun main() {
    // secp256r1 is the P-256 curve, so this one key fits the ES256 key binding signature and the
    // Curve.P_256 JWK put in cnf.
    val holderKey = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()
    // A JWS signature is R || S, which this JCA algorithm gives
    val signer = Credential.Signer { dataToSign, _ ->
        Signature.getInstance("SHA256withECDSAinP1363Format").run {
            // The SignatureAlgorithm argument is ignored, since SHA256_WITH_ECDSA is its only
            // value. A fresh Signature is made on each call, so calls share no state.
            initSign(holderKey.private)
            update(dataToSign)
            Credential.Signer.SignResult.Success(sign())
        }
    }

    // The issuer's PID, each claim selectively disclosable, bound to the holder's key
    val claims = SDObjectBuilder()
    // putSDClaim puts each claim's digest into the builder and returns its Disclosure, so this
    // list holds exactly the disclosures the SD-JWT must carry for every claim to be recoverable.
    val disclosures = listOf(
        "given_name" to "Erika",
        "family_name" to "Mustermann",
        "issuing_country" to "DE",
        "age_over_18" to true,
    ).map { (name, value) -> claims.putSDClaim(name, value) }
    // vct and cnf are plain claims, never disclosable, so they are readable from the issuer JWT
    // alone; vct matches the document type given below.
    claims.putClaim("vct", DocumentType.Pid.type)
    claims.putClaim("cnf", mapOf("jwk" to ECKey.Builder(Curve.P_256, holderKey.public as ECPublicKey).build().toJSONObject()))
    // build() gives a map holding the _sd digests, which JWTClaimsSet.parse takes as is.
    val issuerJwt = SignedJWT(JWSHeader(JWSAlgorithm.ES256), JWTClaimsSet.parse(claims.build()))
        .apply { sign(ECDSASigner(ECKeyGenerator(Curve.P_256).generate())) }
    // The compact form is the issuer JWT followed by every disclosure. The Signer and public key
    // are what present uses for the key binding JWT.
    val pid = Document.IssuedDocument(
        type = DocumentType.Pid.type,
        credential = SdJwtVc(signer, holderKey.public, SDJWT(issuerJwt.serialize(), disclosures).toString()),
    )
    // The only document request has this PID as its one candidate and no transaction data, so
    // resolving offers it to share and not to pay with.
    val request = PresentationRequest(
        documentRequests = listOf(DocumentRequest("Age verification", listOf(DocumentDisclosureCandidate(pid)), emptyList())),
        verifierName = "Example Verifier",
        verifierIsTrusted = true,
        purpose = "Age verification",
    )

    // All four PID claims are present, so this gives an Attributes.Pid.
    println("Attributes: ${pid.attributes()}")
    // single() throws unless exactly one resolved request and one candidate come back; both hold
    // here because the request has one of each and no transaction data that could drop the
    // candidate.
    val documentRequest = request.resolve().resolvedDocumentRequests.single()
    val candidate = documentRequest.responseActionCandidates.single()
    println("Candidate: ${candidate::class.simpleName} of ${candidate.documentDisclosureCandidate.document.type}")
    // given_name is reached through the PID schema and age_over_18 by a raw pointer; both are
    // top-level claims of this SD-JWT.
    val response = documentRequest.toDocumentResponse(
        DocumentDisclosure(pid, listOf(DocumentSchema.Pid.givenName, ElementPointer.root.key("age_over_18"))),
    )
    println("Response: discloses ${response.documentDisclosure.elements.map { it.toList() }}")
    // present keeps only the disclosures the two pointers need, so family_name and issuing_country
    // are left out. It then appends a KB-JWT that carries this nonce and audience and is signed
    // through the holder's Signer.
    val result = (response.documentDisclosure.document.credential as SdJwtVc)
        .present(response.documentDisclosure.elements, nonce = "n-0S6_WzA2Mj", audience = "https://verifier.example")
    // Any other result, such as a failure or a request for user authentication, is printed as it
    // stands.
    println(
        if (result is SdJwtVc.PresentationResult.Success) "SD-JWT+KB: ${String(result.disclosedDocument)}"
        else "Presentation: $result"
    )
}
