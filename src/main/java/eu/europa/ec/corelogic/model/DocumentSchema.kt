package eu.europa.ec.corelogic.model

import eu.europa.ec.eudi.wallet.document.ElementPointer

interface DocumentSchema {

    /**
     * [Pid] contains keys for PID document attributes
     *
     * @property givenName as key to get the first name from document
     */
    data object Pid {
        /**
         * The same top-level "given_name" key that the PID branch of attributes() reads.
         */
        val givenName = ElementPointer.root.key("given_name")
    }
}
