/*
 * Decodes payment transaction data from JSON with kotlinx.serialization. It checks that the
 * snake_case keys reach their fields and that absent optional fields come out null. It also checks
 * that a recurring schedule without start_date or frequency fails to decode.
 */
package eu.europa.ec.corelogic.config

import eu.europa.ec.corelogic.config.TransactionDataTO.PaymentDataTransactionDataTO
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class TransactionDataTOTest {
    /**
     * recurring_schedule is spliced into payment_data only when a schedule is given. The cast
     * means a different subtype fails with ClassCastException, not an assertion.
     */
    private fun decode(recurringSchedule: String? = null) = Json.decodeFromString<TransactionDataTO>(
        """{"type":"payment_data","credential_ids":["card"],"payment_data":{"payee":"Shop",
            "currency_amount":{"currency":"EUR","value":"10.00"}${recurringSchedule?.let { ""","recurring_schedule":$it""" } ?: ""}}}""",
    ) as PaymentDataTransactionDataTO

    @Test
    fun `decodes payment data with and without a recurring schedule`() {
        val once = decode()
        assertEquals(listOf("card"), once.credentialIds)
        // The JSON has no hash algorithm key, so this field must default to null.
        assertNull(once.transactionDataHashesAlg)
        assertEquals(listOf("Shop", "EUR", "10.00"), once.paymentData.run { listOf(payee, currencyAmount.currency, currencyAmount.value) })
        assertNull(once.paymentData.recurringSchedule)
        val schedule = decode("""{"start_date":"2026-01-01","frequency":30}""").paymentData.recurringSchedule!!
        // expiry_date is left out, so only it comes back null; frequency 30 is read as a number.
        assertEquals(Triple("2026-01-01", null, 30), Triple(schedule.startDate, schedule.expiryDate, schedule.frequency))
    }

    @Test
    fun `fails when start_date or frequency is missing`() {
        // A missing required schedule field must raise SerializationException rather than take a
        // default.
        assertFailsWith<SerializationException> { decode("""{"frequency":30}""") }
        assertFailsWith<SerializationException> { decode("""{"start_date":"2026-01-01"}""") }
    }
}
