// Stand-in for the SD-JWT library eu.europa.ec.eudi.sdjwt, which is not to be had here: only the
// members that Credential.kt calls, written from those calls. Parsing, disclosures, their digests
// and the recreation of claims are handed on to com.authlete:sd-jwt; the issuer JWT's payload and
// the key binding JWT to nimbus-jose-jwt. No signature is verified.
package eu.europa.ec.eudi.sdjwt

import com.authlete.sd.Disclosure
import com.authlete.sd.SDJWT
import com.authlete.sd.SDObjectDecoder
import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSSigner
import com.nimbusds.jose.jwk.JWK
import com.nimbusds.jose.util.Base64URL
import com.nimbusds.jose.util.JSONObjectUtils
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import java.security.MessageDigest
import java.util.Date
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * An SD-JWT: the issuer signed [jwt] and the [disclosures] that go with it.
 */
class SdJwt<out JWT>(val jwt: JWT, val disclosures: List<Disclosure>) {
    companion object
}

/**
 * Only SHA_256 here, unlike the library's HashAlgorithm, which also has SHA-384, SHA-512 and SHA3
 * members.
 */
enum class HashAlgorithm(val alias: String) {
    SHA_256("SHA-256"),
}

/**
 * A path into the claims, one token per level; array elements are named by their index.
 */
data class JsonPointer(val tokens: List<String>) {
    fun child(token: String): JsonPointer = JsonPointer(tokens + token)

    companion object {
        val root = JsonPointer(emptyList())
    }
}

/**
 * Signs the key binding JWT with [signAlgorithm], the key whose public part is [publicKey].
 */
interface KeyBindingSigner : JWSSigner {
    val signAlgorithm: JWSAlgorithm
    val publicKey: JWK
    override fun supportedJWSAlgorithms(): Set<JWSAlgorithm> = setOf(signAlgorithm)
}

/**
 * Parses a compact SD-JWT, without verifying it, into the issuer JWT as received with its claims.
 */
fun SdJwt.Companion.unverifiedIssuanceFrom(
    unverifiedSdJwt: String,
): Result<SdJwt<Pair<String, JsonObject>>> = runCatching {
    val sdJwt = SDJWT.parse(unverifiedSdJwt)
    val payload = SignedJWT.parse(sdJwt.credentialJwt).payload.toString()
    SdJwt(sdJwt.credentialJwt to Json.parseToJsonElement(payload).jsonObject, sdJwt.disclosures)
}

/**
 * The claims with each disclosed value in place of its digest, without "_sd" and "_sd_alg".
 */
fun <JWT> SdJwt<JWT>.recreateClaims(claimsOf: (JWT) -> JsonObject): JsonObject {
    val decoded = SDObjectDecoder().decode(JSONObjectUtils.parse(claimsOf(jwt).toString()), disclosures)
    return Json.parseToJsonElement(JSONObjectUtils.toJSONString(decoded)).jsonObject
}

/**
 * The SD-JWT with only the disclosures that the [query] needs: those of each pointed claim, of the
 * claims above it and of the claims under it. Null when a pointer names no claim.
 */
fun SdJwt<Pair<String, JsonObject>>.present(query: Set<JsonPointer>): SdJwt<Pair<String, JsonObject>>? {
    val claims = jwt.second
    val hashAlgorithm = claims["_sd_alg"]?.jsonPrimitive?.content ?: "sha-256"
    val byDigest = disclosures.associateBy { it.digest(hashAlgorithm) }
    // Each claim's path, with the disclosures that reveal it and the claims above it
    val paths = mutableMapOf<List<String>, List<Disclosure>>()
    fun Disclosure.value(): JsonElement = Json.parseToJsonElement(json).jsonArray.last()
    fun walk(element: JsonElement, path: List<String>, chain: List<Disclosure>) {
        paths[path] = chain
        when (element) {
            is JsonObject -> {
                element.filterKeys { it != "_sd" && it != "_sd_alg" }
                    .forEach { (key, value) -> walk(value, path + key, chain) }
                element["_sd"]?.jsonArray?.forEach { digest ->
                    byDigest[digest.jsonPrimitive.content]
                        ?.let { walk(it.value(), path + it.claimName, chain + it) }
                }
            }
            // An element {"...": digest} stands for a disclosed one; undisclosed ones are dropped
            // and do not count in the indexes.
            is JsonArray -> element.mapNotNull { item ->
                val digest = (item as? JsonObject)?.takeIf { it.size == 1 }?.get("...")
                    ?: return@mapNotNull item to chain
                byDigest[digest.jsonPrimitive.content]?.let { it.value() to chain + it }
            }.forEachIndexed { index, (value, elementChain) ->
                walk(value, path + index.toString(), elementChain)
            }
            else -> Unit
        }
    }
    walk(claims, emptyList(), emptyList())
    val kept = query.flatMap { pointer ->
        if (pointer.tokens !in paths) return null
        paths.filterKeys { it.take(pointer.tokens.size) == pointer.tokens }.values.flatten()
    }.toSet()
    return SdJwt(jwt, disclosures.filter { it in kept })
}

/**
 * Serializes as `<issuer JWT>~<disclosure>~...~<KB-JWT>`. The KB-JWT carries iat, sd_hash over
 * everything before it and the claims that [kbJwtClaims] adds, signed by [keyBindingSigner].
 */
fun <JWT> SdJwt<JWT>.serializeWithKeyBinding(
    serializeIssuerJwt: (JWT) -> String,
    hashAlgorithm: HashAlgorithm,
    keyBindingSigner: KeyBindingSigner,
    kbJwtClaims: JWTClaimsSet.Builder.() -> Unit,
): String {
    val issuerJwt = serializeIssuerJwt(jwt)
    val presentation = SDJWT(issuerJwt, disclosures).toString()
    val sdHash = MessageDigest.getInstance(hashAlgorithm.alias).digest(presentation.toByteArray())
    val header = JWSHeader.Builder(keyBindingSigner.signAlgorithm).type(JOSEObjectType("kb+jwt")).build()
    val claims = JWTClaimsSet.Builder()
        .issueTime(Date())
        .claim("sd_hash", Base64URL.encode(sdHash).toString())
        .apply(kbJwtClaims)
        .build()
    val kbJwt = SignedJWT(header, claims).apply { sign(keyBindingSigner) }.serialize()
    return SDJWT(issuerJwt, disclosures, kbJwt).toString()
}
