/*
 * A document as listed for the user: its id, display name and known type.
 */
package eu.europa.ec.commonfeature.ui.request.model

import eu.europa.ec.corelogic.model.DocumentType

data class DocumentItemUi(
    val documentId: String,
    val documentName: String,
    val documentType: DocumentType
)
