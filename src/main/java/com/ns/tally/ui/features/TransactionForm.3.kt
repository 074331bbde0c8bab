package com.ns.tally.ui.features

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import org.json.JSONObject

@Composable
private fun transactionDetailCloseButton(onClose: () -> Unit, busy: MutableState<Boolean>) {
    // Closing is blocked while a submission is still running.
    TextButton(
        onClick = onClose,
        enabled = !busy.value
    ) {
        Text(text = "Close")
    }
}

private fun submitDraftFromDetail(
    vm: NsViewModel,
    entry: JSONObject,
    operation: String,
    draftId: String,
    s: NsState,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    err: MutableState<String?>
) {
    vm.launch {
        busy.value = true
        err.value = null
        // Null means the submission succeeded; otherwise this holds the message to show.
        val result = try {
            val dto = transactionDraftResolutionFromEntry(entry, operation)
            // Only "edit" updates the existing draftId; any other operation creates a new
            // transaction.
            if (operation == "edit") vm.repo.updateTransaction(s.device, draftId, dto)
            else vm.repo.createTransaction(s.device, dto)
            null
        } catch (error: Throwable) {
            error.localizedMessage ?: "Could not submit draft."
        }
        busy.value = false
        // The form only closes on success; after a failure it stays open with the error shown.
        if (result == null) onClose() else err.value = result
    }
}

private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    @Suppress("UNCHECKED_CAST")
    throw thrown as T
}
