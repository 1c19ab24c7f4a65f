/*
 * Groups a document's name, type, expiry flag and details for display, and userFullName stays null
 * unless a caller passes one.
 */
package eu.europa.ec.dashboardfeature.model

import eu.europa.ec.commonfeature.ui.document_details.model.DocumentDetailsUi
import eu.europa.ec.corelogic.model.DocumentType

data class DocumentUi(
    val documentName: String,
    val documentType: DocumentType,
    val documentHasExpired: Boolean,
    val documentDetails: DocumentDetailsUi,
    val userFullName: String? = null
)
