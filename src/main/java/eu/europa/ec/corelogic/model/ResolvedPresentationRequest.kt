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

/**
 * Resolves the presentation request into a [ResolvedPresentationRequest]. Document disclosure candidates
 * whose transaction data is not supported by the wallet are left out of the resolved document requests.
 */
fun PresentationRequest.resolve() =
    documentRequests.map { documentRequest ->
        // Go over the document request candidates and resolve them
        val responseActionCandidates = documentRequest.documentDisclosureCandidates
            .mapNotNull { documentDisclosureCandidate ->
                try {
                    // Any exception, including one thrown while determining the document type,
                    // drops only this candidate. Other candidates are still resolved.
                    when (documentDisclosureCandidate.document.documentType()) {
                        is DocumentType.PaymentWalletAttestation -> {
                            // If the document is a PaymentWalletAttestation but no transaction data is found, then the document is not suitable for payment
                            require(documentRequest.transactionDataRequests.isNotEmpty()) {
                                // The message lambda returns from mapNotNull, so this require
                                // never throws. With no transaction data, the attestation is
                                // offered for plain sharing.
                                return@mapNotNull ResponseActionCandidate.ShareData(
                                    documentDisclosureCandidate
                                )
                            }
                            // If the document is a PaymentWalletAttestation and transaction data is found, then the document is suitable for payment as long as
                            // the transaction data is accepted by the wallet and doesn't have a recurring schedule
                            val paymentData =
                                documentRequest.transactionDataRequests.map { transactionDataRequest ->
                                    val paymentData =
                                        transactionDataRequest.transactionData as? PaymentData
                                            ?: throw IllegalStateException("Invalid transaction data in request")
                                    // This throws IllegalStateException, which the catch below
                                    // turns into null. A single recurring payment excludes the
                                    // whole candidate.
                                    check(paymentData.recurringSchedule == null) { "Recurring schedule not supported" }
                                    paymentData
                                }
                            // There is one PaymentData per transaction data request, in request
                            // order. Every request must be PaymentData, or the candidate is
                            // dropped.
                            ResponseActionCandidate.Pay(documentDisclosureCandidate, paymentData)
                        }

                        else -> {
                            // If the document is not a PaymentWalletAttestation but transaction data is found, then the document is not suitable for data sharing
                            check(documentRequest.transactionDataRequests.isEmpty()) { "Unexpected transaction data" }
                            // If the document is not a PaymentWalletAttestation and no transaction data is found, then the document is suitable for data sharing
                            ResponseActionCandidate.ShareData(documentDisclosureCandidate)
                        }
                    }
                } catch (e: Exception) {
                    // If an exception is thrown, then the document is not suitable for sharing
                    null
                }
            }
        // This is kept even when every candidate was dropped, so callers may see an empty
        // candidate list.
        ResolvedDocumentRequest(
            documentRequest = documentRequest,
            responseActionCandidates = responseActionCandidates
        )
    }.let {
        ResolvedPresentationRequest(
            presentationRequest = this,
            resolvedDocumentRequests = it
        )
    }
