/*
 * Turns an issued wallet document's credential into one typed Attributes summary, picked by the
 * document's type. Each branch of attributes() looks up named credential elements through
 * ElementPointer paths, converts them with the private getString and getBoolean helpers and builds
 * the matching variant. A missing required element, a value of the wrong JSON type or an
 * unexpected payment funding type throws inside the try. The closing catch turns every such
 * exception into Attributes.Unknown, so callers get a value rather than an exception.
 */
package eu.europa.ec.corelogic.model

import eu.europa.ec.eudi.wallet.document.Document
import eu.europa.ec.eudi.wallet.document.ElementPointer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

/**
 * Sealed, so a when over Attributes can be exhaustive; PaymentWalletAttestation adds its own
 * nested sealed level.
 */
sealed interface Attributes {

    /**
     * Used both for document types with no branch below and for any extraction that throws, so a
     * caller cannot tell these two cases apart.
     */
    data object Unknown : Attributes

    /**
     * ageOver18 is the only nullable field: an absent element gives null, but an element that is
     * present and not a boolean still throws and yields Unknown.
     */
    data class Pid(
        val givenName: String,
        val familyName: String,
        val issuingCountry: String,
        val ageOver18: Boolean?
    ) : Attributes

    /**
     * Every field is required, so one absent element under the iso23220 object makes the whole
     * result Unknown.
     */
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
     * The variant is chosen by the credential's fundingSource.type string, not by the document
     * type.
     */
    sealed interface PaymentWalletAttestation : Attributes {
        /**
         * scheme and iconUri stay null when their elements are absent; iin and panLastFour are
         * required.
         */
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

/**
 * Reads this document's credential with no side effects. Any exception raised while reading is
 * caught here and becomes Attributes.Unknown.
 */
fun Document.IssuedDocument.attributes(): Attributes {
    return try {
        // Only four document types have branches; any other value of documentType() falls to the
        // else branch and gives Unknown.
        when (this.documentType()) {
            DocumentType.Pid -> {
                val givenName = this.credential.element(
                    ElementPointer.root.key("given_name")
                )

                val familyName = this.credential.element(
                    ElementPointer.root.key("family_name")
                )

                val ageOver18 = this.credential.element(
                    ElementPointer.root.key("age_over_18")
                )

                val issuingCountry = this.credential.element(
                    ElementPointer.root.key("issuing_country")
                )

                // Each !! throws NullPointerException when its element is absent, and the catch
                // below turns that into Unknown.
                Attributes.Pid(
                    givenName = givenName!!.getString(),
                    familyName = familyName!!.getString(),
                    issuingCountry = issuingCountry!!.getString(),
                    ageOver18 = ageOver18?.getBoolean(),
                )
            }

            // All six values sit one level down, inside an object keyed "iso23220", not at the
            // credential root.
            DocumentType.PhotoId -> {
                val givenNameUnicode = this.credential.element(
                    ElementPointer.root.key("iso23220").key("given_name_unicode")
                )

                val familyNameUnicode = this.credential.element(
                    ElementPointer.root.key("iso23220").key("family_name_unicode")
                )

                val ageOver18 = this.credential.element(
                    ElementPointer.root.key("iso23220").key("age_over_18")
                )

                val nationality = this.credential.element(
                    ElementPointer.root.key("iso23220").key("nationality")
                )

                val portrait = this.credential.element(
                    ElementPointer.root.key("iso23220").key("portrait")
                )

                val birthPlace = this.credential.element(
                    ElementPointer.root.key("iso23220").key("birthplace")
                )

                Attributes.PhotoId(
                    givenNameUnicode = givenNameUnicode!!.getString(),
                    familyNameUnicode = familyNameUnicode!!.getString(),
                    ageOver18 = ageOver18!!.getBoolean(),
                    nationality = nationality!!.getString(),
                    portraitUri = portrait!!.getString(),
                    birthplace = birthPlace!!.getString(),
                )
            }

            DocumentType.PaymentWalletAttestation -> {
                // Base pointer shared by every fundingSource lookup in this branch, including the
                // type read just below.
                val fundingSource = ElementPointer.root.key("fundingSource")

                // The type must be present and be a JSON string, and it is matched exactly: "card"
                // builds Card, "account" builds Account, and anything else, such as "Card",
                // reaches error() and ends as Unknown.
                val sourceType = this.credential.element(
                    fundingSource.key("type")
                )!!.getString()

                when (sourceType) {
                    "card" -> {
                        val iin = this.credential.element(
                            fundingSource.key("iin")
                        )

                        val panLastFour = this.credential.element(
                            fundingSource.key("panLastFour")
                        )

                        val scheme = this.credential.element(
                            fundingSource.key("scheme")
                        )

                        val icon = this.credential.element(
                            fundingSource.key("icon")
                        )

                        Attributes.PaymentWalletAttestation.Card(
                            iin = iin!!.getString(),
                            panLastFour = panLastFour!!.getString(),
                            scheme = scheme?.getString(),
                            iconUri = icon?.getString(),
                        )
                    }

                    "account" -> {
                        val ibanLastFour = this.credential.element(
                            fundingSource.key("ibanLastFour")
                        )

                        val bic = this.credential.element(
                            fundingSource.key("bic")
                        )

                        Attributes.PaymentWalletAttestation.Account(
                            ibanLastFour = ibanLastFour!!.getString(),
                            bic = bic!!.getString(),
                        )
                    }

                    else -> error("Invalid funding source type in payment wallet attestation")
                }
            }

            // All thirteen elements are required and kept as raw strings; dates and times are not
            // parsed, so any text format passes through unchanged.
            DocumentType.FerryBoardingPass -> {
                val ticketNumber = this.credential.element(
                    ElementPointer.root.key("ticketNumber")
                )
                val ticketQr = this.credential.element(
                    ElementPointer.root.key("ticketQR")
                )
                val identifier = this.credential.element(
                    ElementPointer.root.key("identifier")
                )
                val seatType = this.credential.element(
                    ElementPointer.root.key("seatType")
                )
                val arrivalPort = this.credential.element(
                    ElementPointer.root.key("arrivalPort")
                )
                val lastName = this.credential.element(
                    ElementPointer.root.key("lastName")
                )
                val firstName = this.credential.element(
                    ElementPointer.root.key("firstName")
                )
                val seatNumber = this.credential.element(
                    ElementPointer.root.key("seatNumber")
                )
                val vesselDescription = this.credential.element(
                    ElementPointer.root.key("vesselDescription")
                )
                val departureDate = this.credential.element(
                    ElementPointer.root.key("departureDate")
                )
                val departureTime = this.credential.element(
                    ElementPointer.root.key("departureTime")
                )
                val arrivalDate = this.credential.element(
                    ElementPointer.root.key("arrivalDate")
                )
                val arrivalTime = this.credential.element(
                    ElementPointer.root.key("arrivalTime")
                )

                Attributes.FerryBoardingPass(
                    ticketNumber = ticketNumber!!.getString(),
                    ticketQrImageUri = ticketQr!!.getString(),
                    identifier = identifier!!.getString(),
                    seatType = seatType!!.getString(),
                    arrivalPort = arrivalPort!!.getString(),
                    lastName = lastName!!.getString(),
                    firstName = firstName!!.getString(),
                    seatNumber = seatNumber!!.getString(),
                    vesselDescription = vesselDescription!!.getString(),
                    departureDate = departureDate!!.getString(),
                    departureTime = departureTime!!.getString(),
                    arrivalDate = arrivalDate!!.getString(),
                    arrivalTime = arrivalTime!!.getString()
                )
            }

            else -> Attributes.Unknown
        }
    } catch (e: Exception) {
        // Catches Exception only, so any Throwable that is not an Exception still propagates to
        // the caller.
        Attributes.Unknown
    }
}

/**
 * Requires a JSON string primitive. A number such as 42 or a boolean throws here even though it
 * has content, and an array or object already throws inside jsonPrimitive.
 */
private fun JsonElement.getString(): String {
    return if (this.jsonPrimitive.isString) {
        this.jsonPrimitive.content
    } else error("JsonElement is not a string")
}

/**
 * Does no isString check. The kotlinx boolean accessor parses the primitive's content strictly and
 * throws when the content is not a boolean.
 */
private fun JsonElement.getBoolean(): Boolean {
    return this.jsonPrimitive.boolean
}
