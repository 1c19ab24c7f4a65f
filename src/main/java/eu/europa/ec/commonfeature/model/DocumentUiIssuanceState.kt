/*
 * The issuance states a document can be shown in: issued, pending or failed.
 */
package eu.europa.ec.commonfeature.model

enum class DocumentUiIssuanceState {
    Issued, Pending, Failed
}
