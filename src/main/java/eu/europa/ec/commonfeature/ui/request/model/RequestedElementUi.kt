/*
 * Models the elements a verifier asks for, each with its pointer, label, value, selection and
 * toggle event. They are grouped into optional and required lists, and the two wrapper types keep
 * those lists apart.
 */
package eu.europa.ec.commonfeature.ui.request.model

import eu.europa.ec.eudi.wallet.document.ElementPointer

/**
 * One element that a verifier asks for, with the event sent when it is toggled.
 */
data class RequestedElementUi<T>(
    val elementPointer: ElementPointer,
    val name: String,
    val value: String,
    val selected: Boolean,
    val event: T
)

data class OptionalRequestedElementsUi<T>(
    val requestedElementUis: List<RequestedElementUi<T>>
)

data class RequiredRequestedElementsUi<T>(
    val requestedElementUis: List<RequestedElementUi<T>>
)
