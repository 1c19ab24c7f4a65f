/*
 * Models transaction data as a kotlinx.serialization sealed hierarchy, where the subtype's
 * SerialName "payment_data" becomes the type discriminator when a value is encoded as the
 * interface.
 */
package eu.europa.ec.corelogic.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface TransactionDataTO {
    val credentialIds: List<String>
    /**
     * Nullable, and the payment subtype defaults it to null, so input may omit the key.
     */
    val transactionDataHashesAlg: List<String>?

    @Serializable
    @SerialName("payment_data")
    data class PaymentDataTransactionDataTO(
        @SerialName("credential_ids") override val credentialIds: List<String>,
        @SerialName("transaction_data_hashes_alg") override val transactionDataHashesAlg: List<String>? = null,
        @SerialName("payment_data") val paymentData: PaymentDataTO
    ) : TransactionDataTO {

        @Serializable
        class PaymentDataTO(
            val payee: String,
            @SerialName("currency_amount") val currencyAmount: CurrencyAmountTO,
            @SerialName("recurring_schedule") val recurringSchedule: RecurringScheduleTO? = null
        )

        // The amount's value is held as a String, so its text is kept as given and is never parsed
        // as a number here.
        @Serializable
        class CurrencyAmountTO(
            val currency: String,
            val value: String
        )

        // Both dates stay unparsed strings, and expiry may be absent, but frequency must always be
        // present as an integer.
        @Serializable
        class RecurringScheduleTO(
            @SerialName("start_date") val startDate: String,
            @SerialName("expiry_date") val expiryDate: String? = null,
            val frequency: Int
        )
    }
}
