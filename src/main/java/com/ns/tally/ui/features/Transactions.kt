package com.ns.tally.ui.features

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ns.tally.ui.components.Amount
import com.ns.tally.ui.components.NsCard
import com.ns.tally.ui.components.kindLabels
import com.ns.tally.ui.components.str
import com.ns.tally.ui.theme.nsIncome
import com.ns.tally.ui.theme.nsInk
import com.ns.tally.ui.theme.nsMuted
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject

@Composable
fun TransactionRow(row: JSONObject, hidden: Boolean, onClick: () -> Unit) {
    NsCard(Modifier.clickable { onClick() }) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Title falls back in order: memo, then category name, then the kind's label, then
                // a fixed label, so a row always has a title.
                Text(str(row, "memo").ifEmpty { str(row, "categoryName").ifEmpty { kindLabels[str(row, "kind")] ?: "流水" } }, fontWeight = FontWeight.SemiBold)
                val project = str(row, "projectName")
                // An unknown kind gives an empty label, leaving the line starting with " · "; the
                // project part appears only when a project name is present.
                Text((kindLabels[str(row, "kind")] ?: "") + " · " + str(row, "accountName") + (if (project.isEmpty()) "" else " · $project"),
                    color = nsMuted, fontSize = 12.sp)
            }
            // Only INCOME gets the income colour; every other or missing kind uses ink.
            Amount(str(row, "amount"), size = 17, color = if (str(row, "kind") == "INCOME") nsIncome else nsInk, hidden = hidden)
        }
        // Shown as local Shanghai time; a value that isn't an ISO instant is shown unchanged.
        val t = str(row, "occurredAt")
        val showTime = try {
            // LocalDateTime.toString omits zero seconds, so the text shows minutes only in that
            // case.
            Instant.parse(t).atZone(ZoneId.of("Asia/Shanghai"))
                .toLocalDateTime().toString().replace('T', ' ')
        } catch (_: Throwable) { t }
        Text(showTime, color = nsMuted, fontSize = 12.sp)
    }
}
