package eu.europa.ec.corelogic.model

import eu.europa.ec.document
import eu.europa.ec.eudi.wallet.document.Document
import eu.europa.ec.eudi.wallet.document.ElementPointer
import eu.europa.ec.eudi.wallet.presentation.DocumentDisclosure
import eu.europa.ec.eudi.wallet.presentation.DocumentDisclosureCandidate
import eu.europa.ec.eudi.wallet.presentation.DocumentRequest
import eu.europa.ec.eudi.wallet.presentation.DocumentResponse
import eu.europa.ec.eudi.wallet.presentation.PresentationRequest
import eu.europa.ec.eudi.wallet.presentation.TransactionData
import eu.europa.ec.eudi.wallet.presentation.TransactionDataRequest
import kotlin.test.Test
import kotlin.test.assertEquals

class ResolveTest {
    private val pid = document(DocumentType.Pid.type, "{}")
    private val card = document(DocumentType.PaymentWalletAttestation.type, "{}")
    /**
     * A one-off payment with no recurring schedule. tip differs only in payee, so the order of the
     * payments inside Pay can be checked.
     */
    private val payment = PaymentData("Shop", PaymentData.CurrencyAmount("EUR", "10.00"), null)
    private val tip = payment.copy(payee = "Waiter")

    /**
     * Each document becomes a candidate and each transaction data a request, in the order given.
     */
    private fun request(purpose: String, vararg candidates: Document.IssuedDocument, transactionData: List<TransactionData> = emptyList()) =
        DocumentRequest(purpose, candidates.map(::DocumentDisclosureCandidate), transactionData.map(::TransactionDataRequest))

    /**
     * Verifier name, trust and purpose are fixed, so every test can check that they are carried
     * over.
     */
    private fun resolve(vararg documentRequests: DocumentRequest) =
        PresentationRequest(documentRequests.toList(), "Shop", true, "Checkout").resolve()

    @Test
    fun `resolve offers documents to share or pay with and carries the verifier over`() {
        val resolved = resolve(
            request("identify", pid),
            request("pay", pid, card, transactionData = listOf(payment, tip)),
            request("show card", card),
        )
        assertEquals(Triple("Shop", true, "Checkout"), Triple(resolved.verifierName, resolved.verifierIsTrusted, resolved.purpose))
        assertEquals(listOf("identify", "pay", "show card"), resolved.resolvedDocumentRequests.map { it.purpose })
        // The PID without transaction data is shared. In the pay request the PID is dropped and
        // the card becomes one Pay holding both payments in order. The same card without
        // transaction data is only shared.
        assertEquals(
            listOf(
                listOf(ResponseActionCandidate.ShareData(DocumentDisclosureCandidate(pid))),
                listOf(ResponseActionCandidate.Pay(DocumentDisclosureCandidate(card), listOf(payment, tip))),
                listOf(ResponseActionCandidate.ShareData(DocumentDisclosureCandidate(card))),
            ),
            resolved.resolvedDocumentRequests.map { it.responseActionCandidates },
        )
    }

    @Test
    fun `resolve drops a candidate whose transaction data it can't pay and keeps the request`() {
        // Three ways to lose a candidate: a recurring payment among the transaction data,
        // transaction data that is not payment data, and payment data offered only a PID.
        val resolved = resolve(
            request("subscribe", card, transactionData = listOf(payment, payment.copy(recurringSchedule = PaymentData.RecurringSchedule("2026-01-01", null, 30)))),
            request("sign", card, transactionData = listOf(object : TransactionData {})),
            request("identify", pid, transactionData = listOf(payment)),
        )
        // The requests stay, in order, with empty candidate lists, so callers must handle a
        // request that has nothing to offer.
        assertEquals(List(3) { emptyList<ResponseActionCandidate>() }, resolved.resolvedDocumentRequests.map { it.responseActionCandidates })
    }

    @Test
    fun `toDocumentResponse answers the request with the disclosure and its transaction data`() {
        val disclosure = DocumentDisclosure(card, listOf(ElementPointer.root.key("fundingSource")))
        assertEquals(
            DocumentResponse(disclosure, listOf(TransactionDataRequest(payment))),
            resolve(request("pay", card, transactionData = listOf(payment))).resolvedDocumentRequests.single().toDocumentResponse(disclosure),
        )
    }
}
