package com.ns.tally.domain

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class PublicationGateTest {
    @Test
    fun onlyTheNewestTicketForTheCurrentScopePublishes() = runBlocking {
        val gate = PublicationGate()
        val published = mutableListOf<String>()
        val old = gate.begin("token:book:2026-11")
        val new = gate.begin("token:book:2026-12")
        // A slower answer for the month that was left is dropped.
        assertEquals(false, gate.read(old, { "token:book:2026-11" }, { "november" }) { published += it })
        assertEquals(true, gate.read(new, { "token:book:2026-12" }, { "december" }) { published += it })
        // The scope changing while the answer is on its way drops it too.
        val next = gate.begin("token:book:2026-12")
        assertEquals(false, gate.read(next, { "other:book:2026-12" }, { "other" }) { published += it })
        // So does a sign-out in between.
        val last = gate.begin("token:book:2026-12")
        assertEquals(false, gate.read(last, { "token:book:2026-12" }, { gate.invalidate(); "late" }) { published += it })
        assertEquals(listOf("december"), published)
    }
}
