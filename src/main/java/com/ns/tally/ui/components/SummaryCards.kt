/*
 * Shows this month's income and net expense as two labelled cards, each with a muted caption above
 * an Amount. The cards stack vertically or sit side by side depending on the width available and
 * the user's font scale. Both amounts arrive as ready-made strings and share one hidden flag.
 */
package com.ns.tally.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.ns.tally.ui.theme.nsExpense
import com.ns.tally.ui.theme.nsIncome
import com.ns.tally.ui.theme.nsMuted

@Composable
fun IncomeExpenseSummary(
    income: String,
    expense: String,
    hidden: Boolean,
) {
    // maxWidth comes from the parent's constraints, not the whole screen. For example, 320dp
    // stacks the cards, and so does 360dp with a font scale of 1.3.
    BoxWithConstraints {
        // Stack the cards on narrow screens or with enlarged fonts
        if (maxWidth < 340.dp || LocalDensity.current.fontScale > 1.2f) {
            // Stacked cards leave Amount at its default size.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                NsCard {
                    Text("本月收入", color = nsMuted)
                    Amount(income, color = nsIncome, isHidden = hidden)
                }
                NsCard {
                    Text("本月净支出", color = nsMuted)
                    Amount(expense, color = nsExpense, isHidden = hidden)
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Equal weights split the row's width evenly after the 12dp gap.
                NsCard(Modifier.weight(1f)) {
                    Text("本月收入", color = nsMuted)
                    // Row cards pass an explicit size of 18 to Amount.
                    Amount(income, color = nsIncome, fontSize = 18, isHidden = hidden)
                }
                NsCard(Modifier.weight(1f)) {
                    Text("本月净支出", color = nsMuted)
                    Amount(expense, color = nsExpense, fontSize = 18, isHidden = hidden)
                }
            }
        }
    }
}
