package com.altatix.impact

import app.diff.HunkClassifier

/**
 * A diff range's [ImpactResult] together with the structural diff of each changed file
 * ([fileDiffs], keyed by file).
 */
data class RangeImpact(
    val base: String,
    val head: String,
    val changedFiles: List<String>,
    val impact: ImpactResult,
    val fileDiffs: Map<String, HunkClassifier>,
) {
    // Size estimate: the impact's weight plus both trees of every file diff and 64 per edit.
    val weight: Long =
        impact.weight + fileDiffs.values.sumOf { it.sourceTree.estimatedBytes() + it.destTree.estimatedBytes() + it.edits.size * 64L }
}
