package com.altatix.impact.diff

/**
 * A hunk's resolved summary: what kind of change it is, a label, and - for moves -
 * the line numbers on either side.
 */
data class HunkClassification(
    val kind: SemanticKind,
    val label: String,
    val srcLine: Int? = null,
    val dstLine: Int? = null,
    /** Identifier renames found in this hunk. */
    val renameMap: Map<String, String> = emptyMap(),
) {
    /** Whether this hunk's kind may be folded. */
    val foldable: Boolean get() = kind.foldable
}
