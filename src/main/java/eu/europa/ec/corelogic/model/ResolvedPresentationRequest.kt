package eu.europa.ec.corelogic.model

import eu.europa.ec.eudi.wallet.presentation.PresentationRequest

/**
 * A presentation request that has been resolved
 * @property verifierName The name of the verifier
 * @property verifierIsTrusted If the verifier is trusted
 * @property purpose The purpose of the presentation request
 * @property presentationRequest The presentation request
 * @property resolvedDocumentRequests The resolved document requests
 */
data class ResolvedPresentationRequest(
    private val presentationRequest: PresentationRequest,
    val resolvedDocumentRequests: List<ResolvedDocumentRequest>
) {
    /**
     * These three are read once from the request at construction. They are left out of equals and
     * toString, but the request itself is included.
     */
    val verifierName: String? = presentationRequest.verifierName
    val verifierIsTrusted: Boolean = presentationRequest.verifierIsTrusted
    val purpose: String? = presentationRequest.purpose
}
