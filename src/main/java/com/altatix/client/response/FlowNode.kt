package com.altatix.client.response

/** A declaration as a node of the call graph; [signature] is its first line of source. */
data class FlowNode(
    val id: String,
    val label: String,
    val owner: String,
    val language: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val kind: String,
)
