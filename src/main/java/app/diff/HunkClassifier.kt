/*
 * Classifies one diff hunk, given optional start and end lines on each side, into a
 * HunkClassification using two parse trees, a node matching between them and a list of edit
 * actions. classify returns the default when neither side has a start line. A one-sided hunk is
 * first tried as a whole matched node, read as a move, rename or move with edits. Otherwise, and
 * whenever that attempt yields null, edits overlapping the line ranges are filtered and reduced to
 * a move, rename, move with change, formatting or change. The RenameDetector companion checks that
 * Update edits form a one-to-one label mapping and builds its description for both paths.
 */
package app.diff

import com.altatix.impact.diff.EditAction
import com.altatix.impact.diff.HunkClassification
import com.altatix.impact.diff.SemanticKind

/**
 * Resolves structural semantics for diff hunks.
 *
 * Given hunk boundaries (srcStart/srcEnd, dstStart/dstEnd), classifies the
 * semantic meaning by examining the parse trees and their alignment.
 * Pure computation — no I/O, no caching.
 */
class HunkClassifier(
    val sourceTree: CompactTree,
    val destTree: CompactTree,
    private val matching: TreeMatching,
    val edits: List<EditAction>,
    val defaultResult: HunkClassification
) {

    /**
     * A hunk with both ranges, or with a start but no end, goes straight to edit-based
     * classification; the one-sided attempts only short-circuit when they return non-null.
     */
    fun classify(
        srcStart: Int?, srcEnd: Int?,
        dstStart: Int?, dstEnd: Int?
    ): HunkClassification {
        // ── No line range on either side ─────────────────────────────────
        if (srcStart == null && dstStart == null) return defaultResult

        // ── Try pure-deletion / pure-addition ────────────────────────────
        if (srcStart != null && srcEnd != null && dstStart == null) {
            // Null here means no usable node: none found, the node at lastIndex, a span too loose,
            // or an unmatched node.
            val deleted = classifySource(srcStart, srcEnd)
            if (deleted != null) return deleted
        }
        if (dstStart != null && dstEnd != null && srcStart == null) {
            val added = classifyDest(dstStart, dstEnd)
            if (added != null) return added
        }

        // ── Try move detection via structural matching ───────────────────
        return classifyEdits(editsWithin(srcStart, srcEnd, dstStart, dstEnd), srcStart, srcEnd, dstStart, dstEnd)
    }

    // ── Pure deletion ────────────────────────────────────────────────────

    private fun classifySource(srcStart: Int, srcEnd: Int): HunkClassification? {
        val idx = sourceTree.smallestSpanNode(srcStart, srcEnd)
        // The node at lastIndex is never taken here, so a hunk whose only enclosing node is that
        // one falls through to classifyEdits.
        if (idx < 0 || idx == sourceTree.lastIndex) return null
        val nodeStart = sourceTree.spanStart(idx)
        val nodeEnd = sourceTree.spanEnd(idx)
        // The node may overhang the hunk by at most 2 lines on each end: for hunk 10..20, a node
        // spanning 8..22 passes, while 7..20 or 10..23 returns null.
        if (nodeStart < srcStart - 2 || nodeEnd > srcEnd + 2) return null

        // -1 marks a source node with no dest partner, so there is no move to report.
        val match = matching.forwardAt(idx)
        if (match == -1) return null

        val touchingEdits = editsTouching(idx, match)
        // The reported lines are the start lines of the two node spans, not the hunk bounds.
        return buildClassification(idx, match, touchingEdits, nodeStart, destTree.spanStart(match), isSource = true)
    }

    // ── Pure addition ────────────────────────────────────────────────────

    private fun classifyDest(dstStart: Int, dstEnd: Int): HunkClassification? {
        val dstNode = destTree.smallestSpanNode(dstStart, dstEnd)
        if (dstNode < 0 || dstNode == destTree.lastIndex) return null
        val nodeStart = destTree.spanStart(dstNode)
        val nodeEnd = destTree.spanEnd(dstNode)
        if (nodeStart < dstStart - 2 || nodeEnd > dstEnd + 2) return null

        // backwardAt maps the dest node back to its source partner, the mirror of forwardAt in
        // classifySource.
        val match = matching.backwardAt(dstNode)
        if (match == -1) return null

        val touchingEdits = editsTouching(match, dstNode)
        return buildClassification(match, dstNode, touchingEdits, sourceTree.spanStart(match), nodeStart, isSource = false)
    }

    // ── Shared classification logic ──────────────────────────────────────

    /**
     * Classifies a move/move+rename/move+change for a matched source→dest pair.
     * [isSource] controls the line-number direction of the message:
     * - true (source node vanished from source side): "Moved to line X"
     * - false (dest node appeared from nowhere): "Moved from line X"
     */
    private fun buildClassification(
        srcNode: Int,
        dstNode: Int,
        moveEdits: List<EditAction>,
        srcLine: Int,
        dstLine: Int,
        isSource: Boolean
    ): HunkClassification {
        // Collect what kinds of edit lie inside the matched subtrees; any Insert, Delete or
        // unrelated Move rules out a plain move or a move with rename.
        var hasInsert = false
        var hasDelete = false
        var hasMoveOther = false
        var updates: MutableList<EditAction.Update>? = null
        for (edit in moveEdits) {
            when (edit) {
                is EditAction.Insert -> hasInsert = true
                is EditAction.Delete -> hasDelete = true
                is EditAction.Update -> (updates ?: mutableListOf<EditAction.Update>().also { updates = it }).add(edit)
                is EditAction.Move -> {
                    // A Move of exactly this pair is the move being reported; a Move of any other
                    // pair inside the subtrees counts as an extra change.
                    if (edit.srcId != srcNode || edit.dstId != dstNode) hasMoveOther = true
                }
            }
        }

        if (!hasInsert && !hasDelete && !hasMoveOther && updates == null) {
            val desc = if (isSource) "Moved to line $dstLine" else "Moved from line $srcLine"
            return HunkClassification(SemanticKind.MOVE, desc, srcLine, dstLine)
        }

        if (!hasInsert && !hasDelete && !hasMoveOther && updates != null) {
            // The rename scan covers source indices from subtreeStart(srcNode) up to srcNode
            // itself.
            val renameMap = RenameDetector.findRenameMap(
                sourceTree, destTree, updates, sourceTree.subtreeStart(srcNode), srcNode
            )
            if (renameMap != null) {
                val prefix = if (isSource) "Moved to line $dstLine, " else "Moved from line $srcLine, "
                val rawDesc = RenameDetector.describeRename(renameMap)
                val lower = if (rawDesc.isNotEmpty()) rawDesc.substring(0, 1).lowercase() + rawDesc.substring(1) else rawDesc
                return HunkClassification(SemanticKind.RENAME, "$prefix$lower", srcLine, dstLine, renameMap)
            }
        }
        // Reached on inserts, deletes or other moves, or when the updates do not form a valid
        // rename map.
        val desc = if (isSource) "Moved to line $dstLine and edited" else "Moved from line $srcLine and edited"
        return HunkClassification(SemanticKind.MOVE_AND_CHANGE, desc, srcLine, dstLine)
    }

    /**
     * Filters [edits] to those whose source/dest anchor falls within the
     * subtree rooted at [srcNode] or [dstNode].
     */
    private fun editsTouching(srcNode: Int, dstNode: Int): List<EditAction> =
        edits.filter { edit ->
            when (edit) {
                is EditAction.Update -> sourceTree.isDescendantOrSelf(edit.srcId, srcNode) ||
                        destTree.isDescendantOrSelf(edit.dstId, dstNode)
                is EditAction.Insert -> destTree.isDescendantOrSelf(edit.dstId, dstNode)
                is EditAction.Delete -> sourceTree.isDescendantOrSelf(edit.srcId, srcNode)
                is EditAction.Move -> sourceTree.isDescendantOrSelf(edit.srcId, srcNode) ||
                        destTree.isDescendantOrSelf(edit.dstId, dstNode)
            }
        }

    /**
     * Overlap, not containment: a node spanning 5..30 counts for hunk 10..12. A side with a null
     * bound matches nothing, so with only a source range every Insert is dropped.
     */
    private fun editsWithin(
        srcStart: Int?, srcEnd: Int?, dstStart: Int?, dstEnd: Int?
    ): List<EditAction> {
        return edits.filter { edit ->
            when (edit) {
                is EditAction.Update -> sourceInRange(srcStart, srcEnd, this, edit.srcId) ||
                        destInRange(dstStart, dstEnd, this, edit.dstId)
                is EditAction.Insert -> destInRange(dstStart, dstEnd, this, edit.dstId)
                is EditAction.Delete -> sourceInRange(srcStart, srcEnd, this, edit.srcId)
                is EditAction.Move -> sourceInRange(srcStart, srcEnd, this, edit.srcId) ||
                        destInRange(dstStart, dstEnd, this, edit.dstId)
            }
        }
    }

    /**
     * Checks run in a fixed order: empty edit list, move only, updates only as a rename, large
     * move with changes, then plain CHANGE.
     */
    private fun classifyEdits(
        matched: List<EditAction>,
        srcStart: Int?, srcEnd: Int?, dstStart: Int?, dstEnd: Int?
    ): HunkClassification {
        if (matched.isEmpty()) {
            // No edits in hunk range: if structural matching pairs both sides,
            // their start lines differ and a move touches the source node,
            // report it as a move with the line number.
            if (srcStart != null && srcEnd != null && dstStart != null && dstEnd != null) {
                val srcNode = sourceTree.smallestSpanNode(srcStart, srcEnd)
                val dstNode = destTree.smallestSpanNode(dstStart, dstEnd)
                if (srcNode >= 0 && dstNode >= 0 &&
                    matching.forwardAt(srcNode) == dstNode &&
                    sourceTree.spanStart(srcNode) != destTree.spanStart(dstNode)
                ) {
                    val srcLine = sourceTree.spanStart(srcNode)
                    val dstLine = destTree.spanStart(dstNode)
                    // Searches the full edit list, since the filtered list is empty here.
                    val hasMove = edits.any { e ->
                        e is EditAction.Move &&
                            (e.srcId == srcNode || sourceTree.isDescendant(srcNode, e.srcId))
                    }
                    if (hasMove) {
                        // Always phrased as "Moved from line", whichever side the hunk came from.
                        return HunkClassification(SemanticKind.MOVE, "Moved from line $srcLine", srcLine, dstLine)
                    }
                }
            }
            // Reached when no range pair, no matched node pair or no move is found.
            return HunkClassification(SemanticKind.FORMAT, "Formatting or comments only")
        }

        var hasInsert = false
        var hasDelete = false
        // Collects every Update in the filtered list, in list order.
        var contiguousUpdates: MutableList<EditAction.Update>? = null
        var biggestMove: EditAction.Move? = null
        var biggestMoveSize = -1

        for (edit in matched) {
            when (edit) {
                is EditAction.Insert -> hasInsert = true
                is EditAction.Delete -> hasDelete = true
                is EditAction.Update -> (contiguousUpdates ?: mutableListOf<EditAction.Update>().also { contiguousUpdates = it }).add(edit)
                is EditAction.Move -> {
                    // The biggest move is chosen by source subtree size; the strict > keeps the
                    // first of equal sizes.
                    val size = sourceTree.subtreeSize(edit.srcId)
                    if (size > biggestMoveSize) {
                        biggestMoveSize = size
                        biggestMove = edit
                    }
                }
            }
        }

        // ── 1. Only a move with no other changes ──
        if (!hasInsert && !hasDelete && contiguousUpdates == null) {
            val move = biggestMove
            if (move != null) {
                val srcLine = sourceTree.spanStart(move.srcId)
                val dstLine = destTree.spanStart(move.dstId)
                val desc = if (srcLine != dstLine) "Moved from line $srcLine" else "Reordered without changes"
                return HunkClassification(SemanticKind.MOVE, desc, srcLine, dstLine)
            }
        }

        // ── 2. Contiguous rename (only Update actions, no structural changes beyond moves) ──
        if (!hasInsert && !hasDelete && contiguousUpdates != null) {
            // Use the smallest tracked node that contains the hunk range,
            // falling back to the last node.
            val scopeIdx = if (srcStart != null && srcEnd != null) {
                // Falls back to lastIndex when there is no source range or no enclosing node, so
                // the rename scan covers subtreeStart(lastIndex)..lastIndex.
                val tracked = sourceTree.smallestSpanNode(srcStart, srcEnd)
                if (tracked >= 0) tracked else sourceTree.lastIndex
            } else sourceTree.lastIndex
            val renameMap = RenameDetector.findRenameMap(
                sourceTree, destTree, contiguousUpdates,
                sourceTree.subtreeStart(scopeIdx), scopeIdx
            )
            if (renameMap != null) {
                // Unlike the one-sided rename, no line numbers are attached here.
                return HunkClassification(SemanticKind.RENAME, RenameDetector.describeRename(renameMap), renameMap = renameMap)
            }
        }

        // ── 3. Move + other changes → MOVE_AND_CHANGE ──
        // Only classify as move+change when the moved subtree has at least 4 nodes.
        // Moves of fewer than 4 source nodes, or no move, end as CHANGE.
        if (biggestMove != null && biggestMoveSize >= 4) {
            // Lines come from the largest moved subtree, even if other smaller moves are present.
            val srcLine = sourceTree.spanStart(biggestMove.srcId)
            val dstLine = destTree.spanStart(biggestMove.dstId)
            return HunkClassification(SemanticKind.MOVE_AND_CHANGE, "Moved from line $srcLine and edited", srcLine, dstLine)
        }

        // Complex or unknown changes
        return HunkClassification(SemanticKind.CHANGE, "")
    }

    // ── Range helpers ────────────────────────────────────────────────────

    private fun sourceInRange(srcStart: Int?, srcEnd: Int?, classifier: HunkClassifier, nodeIdx: Int): Boolean {
        // Closed-interval overlap: a node spanning 8..9 overlaps hunk 9..15 since 9 >= 9 and 8 <=
        // 15. The classifier argument is always this instance.
        return srcStart != null && srcEnd != null &&
            classifier.sourceTree.spanEnd(nodeIdx) >= srcStart &&
            classifier.sourceTree.spanStart(nodeIdx) <= srcEnd
    }

    private fun destInRange(dstStart: Int?, dstEnd: Int?, classifier: HunkClassifier, nodeIdx: Int): Boolean {
        return dstStart != null && dstEnd != null &&
            classifier.destTree.spanEnd(nodeIdx) >= dstStart &&
            classifier.destTree.spanStart(nodeIdx) <= dstEnd
    }

    /**
     * Stateless helpers, also called on the class name from buildClassification and classifyEdits.
     */
    companion object RenameDetector {
        /**
         * Checks if the updates form a consistent rename map.
         * Returns the map if valid, null otherwise.
         */
        fun findRenameMap(
            source: CompactTree, dest: CompactTree,
            updates: List<EditAction.Update>,
            searchStart: Int, searchEnd: Int
        ): Map<String, String>? {
            // No updates means no rename to describe.
            if (updates.isEmpty()) return null

            // Insertion order is kept so describeRename can show the first pair seen as its
            // example.
            val map = LinkedHashMap<String, String>()
            val inverseMap = HashMap<String, String>()
            // Source ids that were renamed, so the scope scan can tell updated occurrences from
            // untouched ones.
            val updatedSrcIds = HashSet<Int>(updates.size * 2)

            for (upd in updates) {
                // Any update on an unnamed node, a blank label or an unchanged label rejects the
                // whole set.
                if (!source.isNamedNode(upd.srcId) || !dest.isNamedNode(upd.dstId)) return null
                if (upd.oldLabel.isBlank() || upd.newLabel.isBlank()) return null
                if (upd.oldLabel == upd.newLabel) return null

                val existingNew = map[upd.oldLabel]
                // One-to-one in both directions: a → b with a → c is rejected, as is a → b with c
                // → b; repeating a → b is allowed.
                if (existingNew != null && existingNew != upd.newLabel) return null
                val existingOld = inverseMap[upd.newLabel]
                if (existingOld != null && existingOld != upd.oldLabel) return null

                map[upd.oldLabel] = upd.newLabel
                inverseMap[upd.newLabel] = upd.oldLabel
                updatedSrcIds.add(upd.srcId)
            }

            if (map.isEmpty()) return null
            // Bidirectionality
            for (newLabel in inverseMap.keys) {
                // A label that is both a new and an old name forms a chain or swap, e.g. a → b and
                // b → c, and is rejected.
                if (map.containsKey(newLabel)) return null
            }
            // Check for new label collisions + un-updated old labels
            for (idx in searchStart..searchEnd) {
                // Only named leaves inside searchStart..searchEnd of the source tree are checked.
                if (!source.isLeaf(idx) || !source.isNamedNode(idx)) continue
                val text = source.text(idx)
                // A source leaf already named y when the map has x → y means the new name clashes
                // with an existing one.
                if (inverseMap.containsKey(text)) return null  // new label already exists
                // A leaf still carrying an old label but not updated means only some occurrences
                // were renamed, so this is not a consistent rename.
                if (idx !in updatedSrcIds && map.containsKey(text)) return null  // un-updated old label
            }
            return map
        }

        /**
         * One pair gives "Renamed a → b"; three pairs give "Renamed 3 identifiers (a → b, …)"
         * using the first pair inserted. The map must not be empty.
         */
        fun describeRename(map: Map<String, String>): String {
            val entries = map.entries.toList()
            if (entries.size == 1) {
                val (oldLabel, newLabel) = entries[0]
                return "Renamed $oldLabel → $newLabel"
            }
            val (oldLabel, newLabel) = entries[0]
            return "Renamed ${entries.size} identifiers ($oldLabel → $newLabel, …)"
        }
    }
}
