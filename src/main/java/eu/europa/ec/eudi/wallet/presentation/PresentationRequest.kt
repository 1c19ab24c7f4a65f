package eu.europa.ec.eudi.wallet.presentation

import eu.europa.ec.eudi.wallet.document.Document

/**
 * A verifier's request for documents.
 * @property documentRequests One request for each document asked for
 * @property verifierName The name of the verifier, if known
 * @property verifierIsTrusted If the verifier is trusted
 * @property purpose The purpose of the whole request, if given
 */
data class PresentationRequest(
    val documentRequests: List<DocumentRequest>,
    val verifierName: String?,
    val verifierIsTrusted: Boolean,
    val purpose: String?,
)

/**
 * A request for one document.
 * @property purpose The purpose of this document request
 * @property documentDisclosureCandidates The wallet's documents that can answer it
 * @property transactionDataRequests The transaction data that comes with it
 */
data class DocumentRequest(
    val purpose: String,
    val documentDisclosureCandidates: List<DocumentDisclosureCandidate>,
    val transactionDataRequests: List<TransactionDataRequest>,
)

/**
 * An issued document of the wallet that can answer a [DocumentRequest].
 */
data class DocumentDisclosureCandidate(val document: Document.IssuedDocument)

/**
 * Transaction data that the verifier asks the wallet to bind to a document.
 */
data class TransactionDataRequest(val transactionData: TransactionData)

/**
 * The data of a transaction, such as a payment.
 */
interface TransactionData
