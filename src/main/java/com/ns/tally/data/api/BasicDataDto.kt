/*
 * Groups categories, project groups, projects, merchants and members under one metadata version.
 */
package com.ns.tally.data.api

data class BasicDataDto(
    val metadataVersion: Int,
    val categories: List<CategoryDto>,
    val projectGroups: List<BasicItemDto>,
    val projects: List<BasicItemDto>,
    val merchants: List<BasicItemDto>,
    val members: List<BasicItemDto>
)
