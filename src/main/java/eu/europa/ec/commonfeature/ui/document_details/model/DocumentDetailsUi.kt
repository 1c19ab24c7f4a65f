package eu.europa.ec.commonfeature.ui.document_details.model

/**
 * The claims of a document, each name with its value as shown.
 */
data class DocumentDetailsUi(
    val documentId: String,
    val documentClaims: Map<String, String>
)
