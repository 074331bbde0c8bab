/*
 * Builds labelled choices by walking each row's parent chain into a root-first trail and joining
 * the names with " / ". Rows with a broken trail or a disabled member are dropped unless they are
 * selected or includeHidden is set. Disabled rows that are kept get a hidden suffix.
 */
package com.ns.tally.domain

fun basicTrail(
    rows: List<BasicChoice>,
    parents: List<BasicChoice>,
    id: String
): List<BasicChoice> {
    // Rows override parents that have the same id, because later entries win in associateBy.
    val byId = (parents + rows).associateBy(BasicChoice::id)
    val out = mutableListOf<BasicChoice>()
    val seen = mutableSetOf<String>()
    var current: String? = id
    // Walk up to the root; a missing parent, a cycle or more than 64 levels yields no trail.
    while (!current.isNullOrEmpty()) {
        val row = byId[current] ?: return emptyList()
        if (!seen.add(row.id) || out.size >= 64) return emptyList()
        // Inserting at index 0 keeps the trail ordered from the root down to the starting id.
        out.add(0, row)
        current = row.parentId
    }
    return out
}

fun basicChoices(
    rows: List<BasicChoice>,
    parents: List<BasicChoice> = emptyList(),
    selected: String = "",
    includeHidden: Boolean = false
): List<Pair<String, String>> = rows.mapNotNull { row ->
    val trail = basicTrail(rows, parents, row.id)
    if (!includeHidden && row.id != selected && (trail.isEmpty() || trail.any { !it.enabled })) return@mapNotNull null
    // An empty trail only reaches this line for a selected or hidden-included row, and it falls
    // back to the row's own name.
    val name = if (trail.isEmpty()) row.name else trail.joinToString(" / ") { it.name }
    val disabled = trail.any { !it.enabled }
    row.id to "$name${if (disabled) " · 已隐藏" else ""}"
}
