package com.altatix.impact

import com.altatix.reachability.EntryKind

/**
 * One entry reached from an impacted target, with its location, the number of hops and the
 * chain ([path]) that leads to it.
 */
data class ReachedEntry(
    val symbol: String,
    val label: String,
    val qualified: String,
    val kind: EntryKind,
    val why: String,
    val file: String,
    val line: Int,
    val hops: Int,
    val path: List<String>,
    val viaBoundary: String? = null,
)
