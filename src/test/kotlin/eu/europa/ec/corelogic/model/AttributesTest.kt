/*
 * Checks attributes(), which maps an issued document to typed Attributes according to its type,
 * and documentType(), which turns a type string or document into a DocumentType. Each known type
 * is fed hand-written claims and compared with the whole expected value. Missing or mistyped
 * claims, an unknown funding source, or a type with no mapping give Attributes.Unknown instead of
 * an exception.
 */
package eu.europa.ec.corelogic.model

import eu.europa.ec.document
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class AttributesTest {
    /**
     * A JSON fragment without braces, so a test can append age_over_18 or wrap it as is.
     */
    private val pid = """"given_name":"Erika","family_name":"Mustermann","issuing_country":"DE""""
    /**
     * The thirteen ferry claim names, in the same order as the expected constructor arguments
     * below.
     */
    private val ferryKeys = listOf(
        "ticketNumber", "ticketQR", "identifier", "seatType", "arrivalPort", "lastName", "firstName",
        "seatNumber", "vesselDescription", "departureDate", "departureTime", "arrivalDate", "arrivalTime",
    )

    @Test
    fun `attributes maps each known document to its typed attributes`() {
        assertEquals(
            Attributes.Pid("Erika", "Mustermann", "DE", true),
            document(DocumentType.Pid.type, """{$pid,"age_over_18":true}""").attributes(),
        )
        // Without age_over_18 the PID still maps, with null in that place. The next test shows
        // that the other claims are not optional in the same way.
        assertEquals(Attributes.Pid("Erika", "Mustermann", "DE", null), document(DocumentType.Pid.type, "{$pid}").attributes())
        // PhotoId reads its values from the nested iso23220 object, using the _unicode name keys.
        assertEquals(
            Attributes.PhotoId("Erika", "Mustermann", true, "DE", "portrait.png", "Berlin"),
            document(
                DocumentType.PhotoId.type,
                """{"iso23220":{"given_name_unicode":"Erika","family_name_unicode":"Mustermann","age_over_18":true,
                    "nationality":"DE","portrait":"portrait.png","birthplace":"Berlin"}}""",
            ).attributes(),
        )
        // A card funding source fills iin, panLastFour and scheme; the last field is null when
        // absent.
        assertEquals(
            Attributes.PaymentWalletAttestation.Card("411111", "1111", "VISA", null),
            document(
                DocumentType.PaymentWalletAttestation.type,
                """{"fundingSource":{"type":"card","iin":"411111","panLastFour":"1111","scheme":"VISA"}}""",
            ).attributes(),
        )
        // A funding source of type account gives the Account subtype, built from ibanLastFour and
        // bic.
        assertEquals(
            Attributes.PaymentWalletAttestation.Account("1234", "DEUTDEFF"),
            document(
                DocumentType.PaymentWalletAttestation.type,
                """{"fundingSource":{"type":"account","ibanLastFour":"1234","bic":"DEUTDEFF"}}""",
            ).attributes(),
        )
        // Each value is its own key, so a field read from the wrong key shows
        assertEquals(
            Attributes.FerryBoardingPass(
                "ticketNumber", "ticketQR", "identifier", "seatType", "arrivalPort", "lastName", "firstName",
                "seatNumber", "vesselDescription", "departureDate", "departureTime", "arrivalDate", "arrivalTime",
            ),
            document(
                DocumentType.FerryBoardingPass.type,
                ferryKeys.joinToString(",", "{", "}") { "\"$it\":\"$it\"" },
            ).attributes(),
        )
    }

    @Test
    fun `attributes gives Unknown for a bad element, an unknown funding source or a type with no branch`() {
        // Each case breaks one thing: family_name is missing, given_name is a number, the funding
        // source type is spelled Card, or the type is Mdl, which gives Unknown even with valid PID
        // claims.
        listOf(
            DocumentType.Pid.type to """{"given_name":"Erika","issuing_country":"DE"}""",
            DocumentType.Pid.type to """{"given_name":42,"family_name":"Mustermann","issuing_country":"DE"}""",
            DocumentType.PaymentWalletAttestation.type to """{"fundingSource":{"type":"Card","iin":"4","panLastFour":"1"}}""",
            DocumentType.Mdl.type to "{$pid}",
        ).forEach { (type, claims) ->
            assertEquals(Attributes.Unknown, document(type, claims).attributes(), claims)
        }
    }

    @Test
    fun `documentType tells the known types apart and keeps an unknown one`() {
        listOf(
            DocumentType.Pid, DocumentType.Mdl, DocumentType.Age, DocumentType.PhotoId,
            DocumentType.PaymentWalletAttestation, DocumentType.FerryBoardingPass,
        ).forEach { assertSame(it, it.type.documentType()) }
        // An unknown type string is kept inside Other; documentType also works on a document,
        // through its type.
        assertEquals(DocumentType.Other("org.example.loyalty"), document("org.example.loyalty", "{}").documentType())
    }
}
