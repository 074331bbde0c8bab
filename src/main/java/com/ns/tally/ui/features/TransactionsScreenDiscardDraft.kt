/*
 * Removes a draft from the transactions screen by passing its id to the repository's discardDraft.
 */
package com.ns.tally.ui.features

import com.ns.tally.data.local.Draft
import com.ns.tally.ui.NsViewModel

internal suspend fun discardDraftFromScreen(vm: NsViewModel, draft: Draft) { vm.repo.discardDraft(draft.id) }
