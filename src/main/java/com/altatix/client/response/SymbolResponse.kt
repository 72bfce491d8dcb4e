package com.altatix.client.response

/**
 * A declaration of the index. [owner] joins the enclosing classes with '.', blank at top level;
 * [file] is relative to the indexed folder and '/'-separated; lines are 1-based.
 */
data class SymbolResponse(
    val id: String,
    val name: String,
    val owner: String,
    val language: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val kind: String,
)
