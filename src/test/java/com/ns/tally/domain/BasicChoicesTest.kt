/*
 * Checks basicTrail, which follows parent links from a choice up to its root and returns the path
 * root first. It also checks basicChoices, which turns choices into id-to-label pairs whose labels
 * join the names along that trail.
 */
package com.ns.tally.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class BasicChoicesTest {
    private val food = BasicChoice("food", "餐饮")
    private val breakfast = BasicChoice("breakfast", "早餐", "food")

    @Test
    fun trailRunsFromTheRootAndIsEmptyWhenBroken() {
        assertEquals(listOf(food, breakfast), basicTrail(listOf(breakfast, food), emptyList(), "breakfast"))
        // A parent id found in neither list, and a two-item loop, both give an empty trail rather
        // than a partial one or an endless walk.
        assertEquals(emptyList<BasicChoice>(), basicTrail(listOf(BasicChoice("a", "A", "gone")), emptyList(), "a"))
        assertEquals(emptyList<BasicChoice>(), basicTrail(listOf(BasicChoice("a", "A", "b"), BasicChoice("b", "B", "a")), emptyList(), "a"))
    }

    @Test
    fun choicesNameTheTrailAndHideWhatSitsUnderADisabledParent() {
        val hiddenFood = food.copy(enabled = false)
        assertEquals(listOf("food" to "餐饮", "breakfast" to "餐饮 / 早餐"), basicChoices(listOf(food, breakfast)))
        assertEquals(emptyList<Pair<String, String>>(), basicChoices(listOf(hiddenFood, breakfast)))
        // The selected row stays so that its current value still shows.
        assertEquals(listOf("breakfast" to "餐饮 / 早餐 · 已隐藏"), basicChoices(listOf(hiddenFood, breakfast), selected = "breakfast"))
        // With includeHidden, both rows stay even though food is disabled.
        assertEquals(2, basicChoices(listOf(hiddenFood, breakfast), includeHidden = true).size)
        // Projects sit under project groups, passed as parents.
        val group = BasicChoice("g", "装修")
        assertEquals(listOf("p" to "装修 / 厨房"), basicChoices(listOf(BasicChoice("p", "厨房", "g")), listOf(group)))
    }
}
