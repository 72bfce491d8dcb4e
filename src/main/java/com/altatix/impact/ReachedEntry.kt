package com.altatix.impact

import com.altatix.reachability.EntryKind

/**
 * One entry reached from an impacted target, with its location, the number of hops and the
 * chain ([via]) that leads to it.
 */
data class ReachedEntry(
    val id: String,
    val name: String,
    val qualified: String,
    val kind: EntryKind,
    val why: String,
    val file: String,
    val line: Int,
    val hops: Int,
    val via: List<String>,
    val viaBoundary: String? = null,
)
