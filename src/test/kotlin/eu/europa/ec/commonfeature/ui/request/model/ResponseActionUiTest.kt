/*
 * Checks the ShareData and Pay variants of ResponseActionUi. withSelected must return a copy that
 * differs only in selected and must leave the receiver as it was. ShareData must list its optional
 * elements ahead of its required ones in requestedElementUis.
 */
package eu.europa.ec.commonfeature.ui.request.model

import eu.europa.ec.corelogic.model.DocumentType
import eu.europa.ec.corelogic.model.PaymentData
import eu.europa.ec.corelogic.model.ResponseActionCandidate
import eu.europa.ec.document
import eu.europa.ec.eudi.wallet.document.ElementPointer
import eu.europa.ec.eudi.wallet.presentation.DocumentDisclosureCandidate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ResponseActionUiTest {
    /**
     * Empty claims are enough, since no test here reads the document's content.
     */
    private val candidate = DocumentDisclosureCandidate(document(DocumentType.Pid.type, "{}"))

    /**
     * Every element is selected, and its event is a String, so T is String throughout this test.
     */
    private fun element(name: String) = RequestedElementUi(ElementPointer.root.key(name), name, "value", true, "toggle $name")

    /**
     * selected is false here, as the first test asserts, so withSelected(true) must give a value
     * that differs.
     */
    private val share = ResponseActionUi.ShareData(
        0, 1, ResponseActionCandidate.ShareData(candidate), "PID", false, true, "select",
        OptionalRequestedElementsUi(listOf(element("age_over_18"))),
        RequiredRequestedElementsUi(listOf(element("given_name"))),
        DocumentItemUi("1", "PID", DocumentType.Pid),
    )

    @Test
    fun `withSelected gives a new value of the same subtype and leaves the receiver`() {
        // Equality with copy(selected = true) shows that the result keeps the ShareData subtype
        // and every other field.
        assertEquals(share.copy(selected = true), share.withSelected(true))
        assertFalse(share.selected)
        val payment = PaymentData("Shop", PaymentData.CurrencyAmount("EUR", "10.00"), null)
        // Pay starts selected, the reverse of share, so both directions of the flag are covered.
        val pay = ResponseActionUi.Pay(
            0, 2, ResponseActionCandidate.Pay(candidate, listOf(payment)), "Card", true, true, "select",
            "1111", "VISA", listOf("10.00 EUR"),
        )
        assertEquals(pay.copy(selected = false), pay.withSelected(false))
        assertTrue(pay.selected)
    }

    @Test
    fun `ShareData lists the optional elements before the required ones`() {
        assertEquals(listOf("age_over_18", "given_name"), share.requestedElementUis.map { it.name })
    }
}
