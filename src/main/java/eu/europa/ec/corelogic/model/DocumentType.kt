/*
 * Maps raw document type strings to a closed set of known document kinds, with Other as the
 * fallback that keeps the unmatched string. The String extension does the matching, and the
 * Document extension passes the document's type to it.
 */
package eu.europa.ec.corelogic.model

import eu.europa.ec.eudi.wallet.document.Document

sealed interface DocumentType {
    val type: String

    data object Pid : DocumentType {
        override val type = "urn:eu.europa.ec.eudi:pid:1"
    }

    data object Mdl : DocumentType {
        override val type = "org.iso.18013.5.1.mDL"
    }

    data object Age : DocumentType {
        override val type = "eu.europa.ec.eudi.pseudonym.age_over_18.1"
    }

    data object PhotoId : DocumentType {
        override val type = "eu.europa.ec.eudi.photoid.1"
    }

    data object PaymentWalletAttestation : DocumentType {
        override val type = "PaymentWalletAttestation"
    }

    data object FerryBoardingPass : DocumentType {
        override val type = "VerifiableFerryBoardingPassCredentialSDJWT"
    }

    /**
     * Being a data class, two Other values are equal when their type strings match.
     */
    data class Other(
        override val type: String
    ) : DocumentType
}

/**
 * Matching is exact and case-sensitive, so a variant such as "PID" or an empty string becomes
 * Other holding that string and the result is never null.
 */
fun String.documentType(): DocumentType {
    return when (this) {
        DocumentType.Pid.type -> DocumentType.Pid
        DocumentType.Mdl.type -> DocumentType.Mdl
        DocumentType.Age.type -> DocumentType.Age
        DocumentType.PhotoId.type -> DocumentType.PhotoId
        DocumentType.PaymentWalletAttestation.type -> DocumentType.PaymentWalletAttestation
        DocumentType.FerryBoardingPass.type -> DocumentType.FerryBoardingPass
        else -> DocumentType.Other(this)
    }
}

fun Document.documentType(): DocumentType {
    return this.type.documentType()
}
