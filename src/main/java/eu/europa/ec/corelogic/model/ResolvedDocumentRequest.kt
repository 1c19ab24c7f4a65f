package eu.europa.ec.corelogic.model

import eu.europa.ec.eudi.wallet.presentation.DocumentDisclosure
import eu.europa.ec.eudi.wallet.presentation.DocumentRequest
import eu.europa.ec.eudi.wallet.presentation.DocumentResponse
import eu.europa.ec.eudi.wallet.presentation.toDocumentResponse

/**
 * A document request that has been resolved because it has been decided if the user has a pair of
 * document / transaction data that can be used to resolve the request
 * @property purpose The purpose of the document request
 * @property documentRequest The document request
 * @property responseActionCandidates The response action candidates
 */
data class ResolvedDocumentRequest(
    private val documentRequest: DocumentRequest,
    val responseActionCandidates: List<ResponseActionCandidate>
) {
    /**
     * Copied once at construction. The private request stays in equals and hashCode because it is
     * a constructor property.
     */
    val purpose: String = documentRequest.purpose
    fun toDocumentResponse(documentDisclosure: DocumentDisclosure): DocumentResponse =
        documentRequest.toDocumentResponse(documentDisclosure)
}
