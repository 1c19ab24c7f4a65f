/*
 * Holds what the dashboard shows for one document: its id, name, issuance state, type and a
 * preview whose fields depend on the kind of document.
 */
package eu.europa.ec.dashboardfeature.model

import eu.europa.ec.commonfeature.model.DocumentUiIssuanceState
import eu.europa.ec.corelogic.model.DocumentType

data class DashboardDocumentUi(
    val documentId: String,
    val documentName: String,
    val documentIssuanceState: DocumentUiIssuanceState,
    val documentType: DocumentType,
    val preview: Preview
) {

    /**
     * Sealed, so a when over Preview can cover every variant without an else branch.
     */
    sealed interface Preview {

        /**
         * A single shared instance for documents that have no preview fields.
         */
        data object Empty : Preview

        data class Pid(
            val fullName: String,
            val issuingCountry: String
        ) : Preview

        data class PhotoId(
            val fullName: String,
            val nationality: String,
            val portraitUri: String
        ) : Preview

        /**
         * Scheme and icon may be null, while the card number is always present.
         */
        data class PaymentCard(
            val scheme: String?,
            val cardNumber: String,
            val iconUri: String?
        ) : Preview

        /**
         * Each value comes with its own title text.
         */
        data class FerryBoardingPass(
            val departureTimeTitle: String,
            val departureTime: String,
            val arrivalPortTitle: String,
            val arrivalPort: String,
            val seatingTitle: String,
            val seatingInformation: String
        ) : Preview
    }
}
