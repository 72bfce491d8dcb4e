package app.diff

import com.altatix.impact.diff.EditAction
import com.altatix.impact.diff.HunkClassification
import com.altatix.impact.diff.SemanticKind
import com.altatix.sourceparser.Language

/**
 * Hunk-level tree differ.
 *
 * Parses two versions of a hunk into compact trees, matches them, derives an
 * edit script and classifies the resulting edit into a semantic category.
 */
class HunkDiffer(
  private val comparisonFactory: ComparisonFactory = DiffAnalyzer(),
  private val diffAlgorithm: DiffAlgorithm = EditScriptDiffer()
) {
  /**
   * Diffs two source strings as a hunk. Returns null if either source fails
   * to parse.
   */
  fun diffSources(language: Language, oldSource: String, newSource: String): HunkClassifier? {
    // A parser exception counts as a parse failure; if the old source fails, the new one is never
    // parsed.
    val old = runCatching { Parser.parse(language.id, oldSource) }.getOrNull() ?: return null
    val new = runCatching { Parser.parse(language.id, newSource) }.getOrNull() ?: return null
    return diffParsed(old, new)
  }

  /**
   * Diff two already-parsed trees. The returned classifier's [HunkClassification]
   * carries the [SemanticKind] and human-readable description.
   */
  fun diffParsed(old: ParsedFile, new: ParsedFile): HunkClassifier {
    val table = StringTable()
    val t1 = CompactTree.build(old, table)
    val t2 = CompactTree.build(new, table)
    val matching = comparisonFactory.createComparison(t1, t2)

    val edits = diffAlgorithm.diff(t1, t2, matching)

    val classification = classifyHunk(t1, t2, edits)
    return HunkClassifier(t1, t2, matching, edits, classification)
  }

  private fun classifyHunk(before: CompactTree, after: CompactTree, edits: List<EditAction>): HunkClassification {
    if (edits.isEmpty()) return HunkClassification(SemanticKind.FORMAT, "Formatting or comments only")

    var hasInsert = false
    var hasDelete = false
    var hasUpdate = false
    val updates = ArrayList<EditAction.Update>()
    var largestMove: EditAction.Move? = null
    // Starts below any size so the first move is always recorded; the strict > keeps the earliest
    // of equally sized moves.
    var largestMoveSize = -1

    for (action in edits) {
      when (action) {
        is EditAction.Insert -> hasInsert = true
        is EditAction.Delete -> hasDelete = true
        is EditAction.Update -> {
          hasUpdate = true
          updates += action
        }
        is EditAction.Move -> {
          val size = before.subtreeSize(action.srcId)
          if (size > largestMoveSize) {
            largestMoveSize = size
            largestMove = action
          }
        }
      }
    }

    // Pure move
    if (!hasInsert && !hasDelete && !hasUpdate && largestMove != null) {
      // For a pure move, the lines come from the largest moved subtree; smaller moves do not
      // affect the description.
      val srcLine = before.spanStart(largestMove.srcId)
      val dstLine = after.spanStart(largestMove.dstId)
      return HunkClassification(
        SemanticKind.MOVE,
        "Moved from line $srcLine",
        srcLine = srcLine,
        dstLine = dstLine
      )
    }

    // Rename: only updates, in a non-empty tree
    if (!hasInsert && !hasDelete && updates.isNotEmpty() && before.nodeCount > 0) {
      // Moves may still be present here, so a rename wins over a move. The search covers nodes 0
      // to lastIndex; a null result falls through to the move check.
      val renameMap = HunkClassifier.findRenameMap(before, after, updates, 0, before.lastIndex)
      if (renameMap != null) {
        return HunkClassification(SemanticKind.RENAME, HunkClassifier.describeRename(renameMap), renameMap = renameMap)
      }
    }

    // Move + Change
    if (largestMove != null && largestMoveSize >= 4) {
      // Only a moved subtree of at least 4 nodes marks the hunk as moved; smaller moves mixed with
      // other edits end as a plain CHANGE.
      val srcLine = before.spanStart(largestMove.srcId)
      val dstLine = after.spanStart(largestMove.dstId)
      return HunkClassification(
        SemanticKind.MOVE_AND_CHANGE,
        "Moved from line $srcLine and edited",
        srcLine = srcLine,
        dstLine = dstLine
      )
    }

    return HunkClassification(SemanticKind.CHANGE, "")
  }

}
