/*
 * Tags a disclosure candidate with how the wallet can answer it: by paying, or by only sharing
 * data.
 */
package eu.europa.ec.corelogic.model

import eu.europa.ec.eudi.wallet.presentation.DocumentDisclosureCandidate

sealed interface ResponseActionCandidate {
    val documentDisclosureCandidate: DocumentDisclosureCandidate
    /**
     * resolve fills this with one PaymentData per transaction data request, none with a recurring
     * schedule.
     */
    data class Pay(
        override val documentDisclosureCandidate: DocumentDisclosureCandidate,
        val paymentData: List<PaymentData>
    ) : ResponseActionCandidate

    data class ShareData(override val documentDisclosureCandidate: DocumentDisclosureCandidate) :
        ResponseActionCandidate
}
