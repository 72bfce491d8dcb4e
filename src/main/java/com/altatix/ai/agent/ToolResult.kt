package com.altatix.ai.agent

/** What an agent tool returns: the full [report], a one-line [summary] and a [footer] hint for the next step. */
data class ToolResult(val report: String, val summary: String, val footer: String)
