package com.ns.tally.data.api

// ---- Reports ---------------------------------------------------------------

data class ReportDto(
    // 维度汇总，缺失为 null
    val byProject: List<DimensionReportRow>? = null,
    val byProjectGroup: List<DimensionReportRow>? = null,
    val byMerchant: List<DimensionReportRow>? = null,
    val byMember: List<DimensionReportRow>? = null,
    val income: String,
    val expense: String,
    val refund: String,
    val netExpense: String,
    val surplus: String,
    val assets: String,
    val liabilities: String,
    val netAssets: String,
    val count: Int,
    val byCategory: List<Map<String, Any>>,
    val daily: List<Map<String, Any>>,
)
