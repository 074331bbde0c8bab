package com.ns.tally.ui.theme

// The same colours under the names that the screens use beside them.
val nsInk = NsInk
val nsMuted = NsMuted
val nsIce = NsIce
val nsIncome = NsIncome
val nsExpense = NsExpense
