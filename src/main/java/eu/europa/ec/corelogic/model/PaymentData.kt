/*
 * Models a payment as transaction data: a payee, an amount kept as currency and value strings, and
 * an optional recurring schedule with string dates.
 */
package eu.europa.ec.corelogic.model

import eu.europa.ec.eudi.wallet.presentation.TransactionData

data class PaymentData(
    val payee: String,
    val currencyAmount: CurrencyAmount,
    val recurringSchedule: RecurringSchedule?
) : TransactionData {

    data class CurrencyAmount(
        val currency: String,
        val value: String
    )

    data class RecurringSchedule(
        val startDate: String,
        val expiryDate: String?,
        val frequency: Int
    )
}
