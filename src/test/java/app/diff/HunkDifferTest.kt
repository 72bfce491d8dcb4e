/*
 * Tests the tree diff: both sources are parsed into trees over one shared StringTable, then
 * matched first by unchanged lines and then by similarity, and the matches become an edit script
 * of inserts, deletes, updates and moves. A classifier built from that script gives one result for
 * the whole file and one for any line range of a hunk. The tests also cover the rename rules, the
 * Language lookup and the IntList sort.
 */
package app.diff

import com.altatix.impact.diff.EditAction
import com.altatix.impact.diff.SemanticKind
import com.altatix.sourceparser.Language
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A small Kotlin class of three functions, the sample source of the tree-diff and range tests. */
internal val calc = """
    class Calc {
        fun total(xs: List<Int>): Int {
            var sum = 0
            for (x in xs) sum += x
            return sum
        }

        fun twice(a: Int): Int {
            return a * 2
        }

        fun half(a: Int): Int {
            return a / 2
        }
    }
""".trimIndent() + "\n"

class HunkDifferTest {
    /**
     * The !! makes a null from diffSources fail the test at once, rather than letting a later
     * assertion fail on null.
     */
    private fun diff(old: String, new: String, language: Language = Language.KOTLIN) =
        HunkDiffer().diffSources(language, old, new)!!

    @Test
    fun `a moved function is a move for the file and for its hunk`() {
        val twice = "    fun twice(a: Int): Int {\n        return a * 2\n    }\n\n"
        // This cuts the block and its blank line out, then puts it back after half's closing brace
        // behind a new blank line, so the class brace follows it directly.
        val moved = calc.replace(twice, "").replace("return a / 2\n    }\n", "return a / 2\n    }\n\n" + twice.trimEnd('\n') + "\n")
        val classifier = diff(calc, moved)
        assertEquals(SemanticKind.MOVE, classifier.defaultResult.kind)
        assertEquals("Moved from line 8", classifier.defaultResult.label)
        // The hunk that took lines 8..11 away, as Git reports it.
        assertEquals(SemanticKind.MOVE, classifier.classify(8, 11, null, null).kind)
        // A hunk with no line numbers on either side falls back to the result for the whole file.
        assertEquals(classifier.defaultResult, classifier.classify(null, null, null, null))
    }

    @Test
    fun `each kind of change is told apart in Kotlin and in Java`() {
        // The Java copy is built by text replacement; the class header "class Calc {" is already
        // valid Java, so only the methods need rewriting.
        val java = calc.replace("fun total(xs: List<Int>): Int {", "int total(int[] xs) {").replace("var sum = 0", "int sum = 0;")
            .replace("for (x in xs) sum += x", "for (int x : xs) sum += x;").replace("return sum\n", "return sum;\n")
            .replace("fun twice(a: Int): Int", "int twice(int a)").replace("return a * 2", "return a * 2;")
            .replace("fun half(a: Int): Int", "int half(int a)").replace("return a / 2", "return a / 2;")
        for ((language, source) in listOf(Language.KOTLIN to calc, Language.JAVA to java)) {
            // Replacing "sum" changes the same variable on its three lines in the same way, which
            // the classifier reports as one rename.
            val renamed = diff(source, source.replace("sum", "acc"), language).defaultResult
            assertEquals(SemanticKind.RENAME, renamed.kind, "$language")
            assertEquals("Renamed sum → acc", renamed.label)
            // Adding a comment and a blank line leaves the code tokens as they were, so the change
            // counts as formatting only.
            assertEquals(SemanticKind.FORMAT, diff(source, source.replace("        return a * 2", "        // doubled\n\n        return a * 2"), language).defaultResult.kind)
            assertEquals(SemanticKind.CHANGE, diff(source, source.replace("a * 2", "a * 3"), language).defaultResult.kind)
        }
    }

    @Test
    fun `a hunk is classified by the edits on its lines`() {
        val classifier = diff(calc, calc.replace("a * 2", "a * 3").replace("a / 2", "a shr 1"))
        // Line 9 holds the changed product, lines 2..6 nothing that changed.
        assertEquals(SemanticKind.CHANGE, classifier.classify(9, 9, 9, 9).kind)
        // A range that holds no edit is reported as FORMAT, not as unchanged.
        assertEquals(SemanticKind.FORMAT, classifier.classify(2, 6, 2, 6).kind)
    }

    @Test
    fun `renames must be one to one, without chains, swaps or an old name left behind`() {
        // Updates of every leaf whose text differs between two sources of the same shape; an empty
        // search range leaves only the rules on the updates themselves.
        fun renames(old: String, new: String, searched: Boolean = false): Map<String, String>? {
            // Both trees share one table, so a leaf text compares across them the same way as
            // within one tree.
            val table = StringTable()
            val t1 = CompactTree.build(Parser.parse("kotlin", old), table)
            val t2 = CompactTree.build(Parser.parse("kotlin", new), table)
            // Pairing node i with node i only works because the two sources parse to the same
            // shape, so each index points at the matching leaf in both trees.
            val updates = (0 until t1.nodeCount).filter { t1.isLeaf(it) && t1.text(it) != t2.text(it) }
                .map { EditAction.Update(it, it, t1.text(it), t2.text(it)) }
            // With searched, the search range covers the whole of t1; otherwise 0 to -1 is empty
            // and only the updates themselves are checked.
            return HunkClassifier.findRenameMap(t1, t2, updates, 0, if (searched) t1.lastIndex else -1)
        }
        val source = "fun f() = g(a, b, c, a)\n"
        assertEquals(mapOf("a" to "x"), renames(source, "fun f() = g(x, b, c, x)\n", searched = true))
        assertNull(renames(source, "fun f() = g(x, b, c, y)\n"), "a to two names")
        assertNull(renames(source, "fun f() = g(x, x, c, x)\n"), "two names to one")
        assertNull(renames(source, "fun f() = g(b, c, c, b)\n"), "chain a→b, b→c")
        assertNull(renames(source, "fun f() = g(b, a, c, b)\n"), "swap")
        assertEquals(mapOf("a" to "x"), renames(source, "fun f() = g(x, b, c, a)\n"))
        assertNull(renames(source, "fun f() = g(x, b, c, a)\n", searched = true), "an old name left")
        // Both "a" leaves become "c", but "c" is already a name in the old tree, so the mapping
        // would merge two names.
        assertNull(renames(source, "fun f() = g(c, b, c, c)\n", searched = true), "onto a name already there")
    }

    @Test
    fun `a moved and edited block is move_and_change only from four nodes on`() {
        val twice = "    fun twice(a: Int): Int {\n        return a * 2\n    }\n\n"
        // The moved twice also gains " + 0", so its block is both moved and edited.
        val movedEdited = calc.replace(twice, "").replace("return a / 2\n    }\n", "return a / 2\n    }\n\n" + twice.replace("a * 2", "a * 2 + 0").trimEnd('\n') + "\n")
        val moved = diff(calc, movedEdited).defaultResult
        assertEquals(SemanticKind.MOVE_AND_CHANGE, moved.kind)
        assertEquals("Moved from line 8 and edited", moved.label)
        // Swapping two operands moves single leaves only: a change.
        val small = "fun f(a: Int, b: Int) = g(a, b) + 1\n"
        // Swapping a and b moves only single leaves, too small to count as a moved block, so the
        // result is a plain change.
        assertEquals(SemanticKind.CHANGE, diff(small, "fun f(a: Int, b: Int) = g(b, a) + 2\n").defaultResult.kind)
    }

    @Test
    fun `the edit script inserts, deletes, updates and moves`() {
        val old = "fun f() {\n    one()\n    two()\n    three()\n}\n"
        fun script(new: String): List<EditAction> {
            val table = StringTable()
            val t1 = CompactTree.build(Parser.parse("kotlin", old), table)
            val t2 = CompactTree.build(Parser.parse("kotlin", new), table)
            // The edit script is built from the matching that DiffAnalyzer creates for the two
            // trees.
            return EditScriptDiffer().diff(t1, t2, DiffAnalyzer().createComparison(t1, t2))
        }
        assertTrue(script(old).isEmpty())
        assertTrue(script("fun f() {\n    one()\n    two()\n    three()\n    four()\n}\n").any { it is EditAction.Insert })
        // Removing the two() statement yields deletes and nothing else: no updates, and no moves
        // of the other statements.
        assertTrue(script("fun f() {\n    one()\n    three()\n}\n").all { it is EditAction.Delete })
        // Renaming the call from two to deux is a single leaf update.
        assertEquals(
            listOf(EditAction.Update::class),
            script("fun f() {\n    one()\n    deux()\n    three()\n}\n").map { it::class },
        )
        // Swapping two() and three() is reported as one move, not as a delete plus an insert.
        assertEquals(
            listOf(EditAction.Move::class),
            script("fun f() {\n    one()\n    three()\n    two()\n}\n").map { it::class },
        )
    }

    @Test
    fun `the line pass matches equal subtrees and the similarity pass their changed parents`() {
        val table = StringTable()
        val old = CompactTree.build(Parser.parse("kotlin", calc), table)
        val new = CompactTree.build(Parser.parse("kotlin", calc.replace("a * 2", "a * 3")), table)
        // The matching is sized by the node counts of both trees, and forwardAt gives -1 for a
        // node that has no partner yet.
        val matching = TreeMatching(old.nodeCount, new.nodeCount)
        LineDiffer().matchRegions(old, new, matching)
        val total = old.smallestSpanNode(2, 6)
        assertEquals(new.smallestSpanNode(2, 6), matching.forwardAt(total))
        val twice = old.smallestSpanNode(8, 10)
        assertEquals(-1, matching.forwardAt(twice))
        // The similarity pass then pairs twice with its edited copy, and it pairs the last node of
        // one tree with the last node of the other.
        SimilarityMatcher().match(old, new, matching)
        assertEquals(new.smallestSpanNode(8, 10), matching.forwardAt(twice))
        assertEquals(new.lastIndex, matching.forwardAt(old.lastIndex))
    }

    @Test
    fun `a file the parser has no grammar for is a parse failure`() {
        // A language id the parser does not know is rejected with an IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Parser.parse("cobol", "IDENTIFICATION DIVISION.") }
        assertNull(Language.detect("notes.txt") { "" })
    }

    @Test
    fun `sortBy orders by key, past the insertion-sort cut`() {
        // A fixed seed makes both the keys and the shuffle repeat from run to run.
        val random = java.util.Random(7)
        // Long % 100 keeps the sign, so the keys range from -99 to 99, and 500 of them include
        // many duplicates.
        val keys = LongArray(500) { random.nextLong() % 100 }
        val list = IntList()
        for (i in keys.indices.shuffled(random)) list.add(i)
        list.sortBy(keys)
        // Keys must never decrease along the list; equal keys may come in any order.
        for (i in 1 until list.size) assertTrue(keys[list[i - 1]] <= keys[list[i]])
        // The sort must neither drop nor repeat an index: the result must be a permutation of 0 to
        // 499.
        assertEquals(keys.indices.toSet(), (0 until list.size).map { list[it] }.toSet())
    }
}
