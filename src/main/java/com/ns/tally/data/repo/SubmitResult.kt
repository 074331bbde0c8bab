/*
 * Models a submit outcome: confirmed with a JSON body, failed with a status and message, or
 * unknown with only a message.
 */
package com.ns.tally.data.repo

sealed interface SubmitResult {
    data class Confirmed(val json: String) : SubmitResult

    data class Failed(val status: Int, val message: String) : SubmitResult

    data class Unknown(val message: String) : SubmitResult
}
