/*
 * IOException carrying an HTTP status; SubmissionRepository treats 500 or above as unknown.
 */
package com.ns.tally.data.repo

import java.io.IOException

class HttpFailure(val status: Int, override val message: String) : IOException(message)
