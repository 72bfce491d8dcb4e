/*
 * Turns Kotlin or Java source into a tree-sitter tree and wraps its nodes with 1-based lines and
 * byte offsets into the UTF-8 source. Parser.parse picks the grammar, feeds the bytes in chunks
 * and returns a ParsedFile holding the tree and that same byte array. SyntaxNode builds its
 * children lazily and shares the tree, so offsets from any node slice ParsedFile.sourceBytes.
 */
package app.diff

import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTree
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterKotlin

/** Parses source text into a tree-sitter syntax tree, by language id. */
object Parser {
    /**
     * Each parse makes a fresh grammar through its constructor reference.
     */
    private val grammars: Map<String, () -> TSLanguage> =
        mapOf("kotlin" to ::TreeSitterKotlin, "java" to ::TreeSitterJava)

    /** Throws for a language id without a grammar; a tree with syntax errors is still returned. */
    fun parse(languageId: String, source: String): ParsedFile {
        val grammar = grammars[languageId] ?: throw IllegalArgumentException("No grammar for language '$languageId'")
        val bytes = source.toByteArray(Charsets.UTF_8)
        val parser = TSParser()
        parser.setLanguage(grammar())
        // The reader hands tree-sitter the UTF-8 bytes themselves, so node offsets index [bytes].
        val tree = parser.parse(ByteArray(READ_CHUNK), null, { buffer, offset, _ ->
            val length = (bytes.size - offset).coerceIn(0, buffer.size)
            // Copies at most one buffer's worth from offset. Past the end the length is 0, which
            // tells tree-sitter the input has ended.
            System.arraycopy(bytes, offset, buffer, 0, length)
            length
        }, TSInputEncoding.TSInputEncodingUTF8) ?: throw IllegalStateException("Parsing $languageId failed")
        return ParsedFile(tree, bytes)
    }

    /**
     * Size of the buffer tree-sitter reads into at each call of the reader.
     */
    private const val READ_CHUNK = 64 * 1024
}

/** A parsed file: its syntax tree and the UTF-8 bytes that node offsets index. */
class ParsedFile(private val tree: TSTree, private val bytes: ByteArray) {
    /**
     * Each call wraps the root afresh, and the children are cached per wrapper.
     */
    fun root(): SyntaxNode = SyntaxNode(tree.rootNode, tree)
    fun sourceBytes(): ByteArray = bytes
}

/** One node of a [ParsedFile]; lines are 1-based, byte offsets index [ParsedFile.sourceBytes]. */
class SyntaxNode(private val node: TSNode, private val tree: TSTree) {
    /**
     * Children are wrapped once, on first use, and the same list is returned afterwards.
     */
    private val kids: List<SyntaxNode> by lazy { List(node.childCount) { SyntaxNode(node.getChild(it), tree) } }

    /** Every child, named or anonymous, in document order. */
    fun children(): List<SyntaxNode> = kids
    fun isExtra(): Boolean = node.isExtra
    fun isMissing(): Boolean = node.isMissing
    fun kindName(): String = node.type
    fun textStart(): Int = node.startByte
    fun textEnd(): Int = node.endByte
    /**
     * tree-sitter rows are 0-based, so one is added.
     */
    fun spanStart(): Int = node.startPoint.row + 1

    /** The last line holding any of the node's text: an end at column 0 closes the line before. */
    fun spanEnd(): Int {
        val end = node.endPoint
        // Example: a class starting at row 1 and ending with its newline ends at row 5, column 0,
        // so its last line is 5, the 1-based number of row 4. An empty node at column 0 of its own
        // start row keeps row + 1.
        return if (end.column == 0 && end.row > node.startPoint.row) end.row else end.row + 1
    }
}
