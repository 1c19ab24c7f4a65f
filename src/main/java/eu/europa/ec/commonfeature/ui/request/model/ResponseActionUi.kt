package eu.europa.ec.commonfeature.ui.request.model

import eu.europa.ec.corelogic.model.ResponseActionCandidate

/**
 * Sealed Interface for deducing the type of an actual instance.
 */
sealed interface ResponseActionUi<T> {

    /**
     * Properties that are common for all sub types.
     */
    val groupId: Int
    val id: Int
    /**
     * Each subtype narrows this to its matching ResponseActionCandidate subtype.
     */
    val domainPayload: ResponseActionCandidate
    val name: String
    val selected: Boolean
    val selectable: Boolean
    val event: T

    /**
     * Returns a new instance of the same subtype with only selected changed; the receiver is left
     * as it was.
     */
    fun withSelected(checked: Boolean): ResponseActionUi<T>

    /**
     * For a ShareData that has both required and optional [RequestedElementUi].
     */
    data class ShareData<T>(
        override val groupId: Int,
        override val id: Int,
        override val domainPayload: ResponseActionCandidate.ShareData,
        override val name: String,
        override val selected: Boolean,
        override val selectable: Boolean,
        override val event: T,

        val optionalRequestedElementsUi: OptionalRequestedElementsUi<T>,
        val requiredRequestedElementsUi: RequiredRequestedElementsUi<T>,
        val documentItemUi: DocumentItemUi
    ) : ResponseActionUi<T> {
        // Optional elements come first, then required ones. As a body property it is left out of
        // equals, hashCode and the copy parameters, but copy rebuilds it from the two lists.
        val requestedElementUis: List<RequestedElementUi<T>> = optionalRequestedElementsUi.requestedElementUis + requiredRequestedElementsUi.requestedElementUis
        override fun withSelected(checked: Boolean): ResponseActionUi<T> {
            return copy(selected = checked)
        }
    }

    /**
     * For a Pay data with the payment means and payment information.
     */
    data class Pay<T>(
        override val groupId: Int,
        override val id: Int,
        override val domainPayload: ResponseActionCandidate.Pay,
        override val name: String,
        override val selected: Boolean,
        override val selectable: Boolean,
        override val event: T,
        // Pay related stuff
        val paymentMeansNumber: String,
        val paymentMeansName: String,
        val paymentInformation: List<String>,
    ) : ResponseActionUi<T> {
        override fun withSelected(checked: Boolean): ResponseActionUi<T> {
            return copy(selected = checked)
        }
    }
}
