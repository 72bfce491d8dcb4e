package com.altatix.impact.diff

/**
 * What kind of change one hunk is.
 *
 * @param id the kind's string id
 * @param foldable whether hunks of this kind may be folded
 */
enum class SemanticKind(val id: String, val foldable: Boolean) {
    /** Blocks relocated whole. */
    MOVE("move", true),

    /** Identifiers renamed on otherwise identical lines. */
    RENAME("rename", true),

    /** Formatting-only change. */
    FORMAT("format", true),

    /** Moved and changed besides. */
    MOVE_AND_CHANGE("move_and_change", false),

    /** Any other change. */
    CHANGE("change", false),
}
