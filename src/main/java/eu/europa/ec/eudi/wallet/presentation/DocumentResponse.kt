/*
 * Builds the answer to one document request. The chosen disclosure is paired with the request's
 * own transaction data, passed on unchanged, so that data goes back with the document it was asked
 * for.
 */
package eu.europa.ec.eudi.wallet.presentation

import eu.europa.ec.eudi.wallet.document.Document
import eu.europa.ec.eudi.wallet.document.ElementPointer

/**
 * The issued document picked from a request's candidates, with the elements to disclose.
 */
data class DocumentDisclosure(
    val document: Document.IssuedDocument,
    val elements: List<ElementPointer>,
)

/**
 * The answer to one [DocumentRequest]: the disclosure with the request's transaction data.
 */
data class DocumentResponse(
    val documentDisclosure: DocumentDisclosure,
    val transactionDataRequests: List<TransactionDataRequest>,
)

/**
 * The disclosure is taken as given; only the transaction data comes from the request.
 */
fun DocumentRequest.toDocumentResponse(documentDisclosure: DocumentDisclosure): DocumentResponse =
    DocumentResponse(documentDisclosure, transactionDataRequests)
