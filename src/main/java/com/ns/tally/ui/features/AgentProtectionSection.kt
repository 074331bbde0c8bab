/*
 * Shows a card with the agent's daily model-call quota and, when expanded, recent audit entries
 * and denial counts. A LaunchedEffect keyed on foreground polls vm.call for the protection status
 * JSON and stores it in remembered state, which the card reads on each recomposition. A failed
 * poll keeps the last good status and shows the error under it.
 */
package com.ns.tally.ui.features

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.ns.tally.data.repo.objects
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.NsCard

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import org.json.JSONObject

@Composable
fun AgentProtectionSection(vm: NsViewModel, foreground: Boolean) {
    // Stays null until the first successful poll; while null, the card shows only a loading or
    // failure line.
    var status by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(false) }
    // Poll the protection status every 5 seconds while in the foreground.
    LaunchedEffect(foreground) {
        // A change in foreground restarts the effect, which cancels the running loop, and no
        // polling runs while it is false.
        if (!foreground) return@LaunchedEffect
        while (true) {
            // A successful read clears the error. Cancellation is rethrown so the loop ends with
            // the effect instead of being reported as a read failure.
            try { status = JSONObject(vm.call("/agent/protection")); error = "" }
            catch (e: Exception) { if (e is CancellationException) throw e; error = e.message ?: "读取失败" }
            delay(5_000)
        }
    }
    NsCard {
        Text("Agent 防护", style = MaterialTheme.typography.titleMedium)
        // A local copy lets the compiler treat status as non-null in the else branch.
        val s = status
        if (s == null) Text(if (error.isEmpty()) "正在读取防护状态…" else "防护状态读取失败：$error") else {
            // optInt yields 0 for a missing or non-numeric key, so absent fields show as 0.
            Text("今日模型调用 ${s.optInt("modelCallsUsed")} / ${s.optInt("modelCallsPerDay")} 次 · 剩余 ${s.optInt("modelCallsRemaining")} 次")
            Text("每分钟最多${s.optInt("requestsPerMinute")}次请求，同时最多1次模型调用；每天北京时间零点重置。测试、读取模型列表和失败请求也计入额度。", style = MaterialTheme.typography.bodySmall)
            if (error.isNotEmpty()) Text("防护状态同步暂不可用：$error", color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "收起调用审计" else "近期调用与异常审计") }
            if (expanded) {
                Text("仅记录类型、结果与时间，不保存完整输入、模型回复或密钥。", style = MaterialTheme.typography.bodySmall)
                val audit = s.optJSONArray("audit")?.objects().orEmpty()
                if (audit.isEmpty()) Text("暂无调用记录")
                // Only the first 10 entries are listed. An unrecognised action or outcome falls
                // back to the generic labels.
                audit.take(10).forEach { item ->
                    val action = mapOf("generate" to "生成条目", "revise" to "文字修订", "test" to "测试连接", "models" to "读取模型列表")[item.optString("action")] ?: "调用"
                    val outcome = mapOf("PENDING" to "处理中或异常中断", "SUCCEEDED" to "完成", "FAILED" to "失败", "BLOCKED_SCOPE" to "用途拦截")[item.optString("outcome")] ?: "未知"
                    Text("${item.optString("createdAt")} · $action · $outcome", style = MaterialTheme.typography.bodySmall)
                }
                // If there is no denials array, nothing is rendered.
                s.optJSONArray("denials")?.objects()?.forEach { item -> Text("今日 ${item.optString("code")} 拒绝 ${item.optString("count")} 次", style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
