/*
 * begin() and invalidate() each advance the revision, so only a ticket from the latest begin()
 * with a matching scope may publish.
 */
package com.ns.tally.domain

class PublicationGate {
    data class Ticket(val revision: Long, val scope: String)

    private var revision = 0L

    fun begin(scope: String) = Ticket(++revision, scope)

    fun invalidate() {
        revision++
    }

    fun accepts(ticket: Ticket, scope: String) =
        ticket.revision == revision && ticket.scope == scope

    /**
     * The scope is read after the load ends, so a scope change during loading drops the value; the
     * result tells whether it was published.
     */
    suspend fun <T> read(
        ticket: Ticket,
        scope: () -> String,
        load: suspend () -> T,
        publish: (T) -> Unit,
    ): Boolean {
        val value = load()
        if (!accepts(ticket, scope())) return false
        publish(value)
        return true
    }
}
