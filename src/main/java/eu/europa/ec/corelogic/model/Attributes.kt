package eu.europa.ec.corelogic.model

/**
 * Sealed, so every `when` over Attributes without an else branch must be updated when a subtype is
 * added.
 */
sealed interface Attributes {

    data object Unknown : Attributes

    /**
     * Here ageOver18 is nullable, unlike in PhotoId, so callers must handle null.
     */
    data class Pid(
        val givenName: String,
        val familyName: String,
        val issuingCountry: String,
        val ageOver18: Boolean?
    ) : Attributes

    data class PhotoId(
        val givenNameUnicode: String,
        val familyNameUnicode: String,
        val ageOver18: Boolean,
        val nationality: String,
        val portraitUri: String,
        val birthplace: String
    ) : Attributes

    data class FerryBoardingPass(
        val ticketNumber: String,
        val ticketQrImageUri: String,
        val identifier: String,
        val seatType: String,
        val arrivalPort: String,
        val lastName: String,
        val firstName: String,
        val seatNumber: String,
        val vesselDescription: String,
        val departureDate: String,
        val departureTime: String,
        val arrivalDate: String,
        val arrivalTime: String
    ) : Attributes

    /**
     * A `when` can match this as one branch or split it into Card and Account.
     */
    sealed interface PaymentWalletAttestation : Attributes {
        data class Card(
            val iin: String,
            val panLastFour: String,
            val scheme: String?,
            val iconUri: String?
        ) : PaymentWalletAttestation

        data class Account(
            val ibanLastFour: String,
            val bic: String
        ) : PaymentWalletAttestation
    }
}
