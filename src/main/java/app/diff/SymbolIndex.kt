/*
 * Keeps the symbol index of one folder current and answers lookups and searches over it. state
 * lists the folder's source files with size and modification time, hashes that listing and
 * rebuilds the RevisionIndex only when the hash changes. withRevision instead builds an index from
 * a Git commit, keeping the last one by sha. Both build under the instance's lock, and current is
 * volatile so a rebuilt state is seen by every thread.
 */
package app.diff

import com.altatix.client.response.FlowGraph
import com.altatix.client.response.SymbolResponse
import com.altatix.sourceparser.Language
import java.nio.file.Path
import java.util.UUID

/**
 * The index of the opened [folder]: the declarations and calls of every Kotlin and Java file under it
 * (hidden folders skipped), indexed again whenever the files change.
 */
class SymbolIndex(private val folder: Path?) {
    /** The index as the files stand now; [snapshot] changes when any indexed file does. */
    class State(val snapshot: String?, val index: RevisionIndex) {
        fun graph(): FlowGraph = index.graph()
    }

    /**
     * Starts empty with a null snapshot, so the first state() call with a folder always rebuilds.
     * Without a folder, this empty state is what every call returns.
     */
    @Volatile private var current = State(null, RevisionIndex.build(emptyMap()))
    /**
     * The last index built from a commit by withRevision, paired with that commit's sha.
     */
    private var revision: Pair<String, RevisionIndex>? = null

    fun root(): Path? = folder

    @Synchronized
    fun state(): State {
        val folder = folder ?: return current
        val top = folder.toFile()
        // onEnter skips hidden folders below the top but still walks the top folder itself;
        // Language.detect may read each file's text.
        val files = top.walkTopDown().onEnter { it == top || !it.name.startsWith(".") }.filter { it.isFile }
            .map { it.relativeTo(top).invariantSeparatorsPath to it }
            .filter { (path, file) -> Language.detect(path) { file.readText() } != null }
            .sortedBy { it.first }.toList()
        // Adding or removing a file, or changing a file's size or modification time, changes the
        // listing and so the snapshot. An edit that keeps both leaves the index as it was.
        val listing = files.joinToString("\n") { (path, file) -> "$path:${file.length()}:${file.lastModified()}" }
        // A name-based UUID of the listing bytes serves as its fingerprint.
        val snapshot = UUID.nameUUIDFromBytes(listing.toByteArray()).toString()
        if (snapshot != current.snapshot) current = State(snapshot, RevisionIndex.build(files.associate { (path, file) -> path to file.readText() }))
        return current
    }

    fun lookup(id: String): SymbolResponse? = state().index.lookup(id)

    /**
     * Declarations that [query] names, best first: by symbol id, by `path/File.kt:42` (the innermost
     * declaration holding that line first), by `Owner.name`, then by plain name.
     */
    fun search(query: String, limit: Int): List<SymbolResponse> {
        val text = query.trim()
        // Matches path:line queries such as src/A.kt:42; the greedy first group takes everything
        // before the last colon that has only digits after it.
        val line = LINE_QUERY.matchEntire(text)
        fun rank(declaration: Declaration): Int? {
            val symbol = declaration.symbol
            val qualified = declaration.qualified
            return when {
                symbol.id == text -> 0
                // A line query matches a file by equal path or by a path suffix after a slash.
                // Every declaration whose lines hold that line then matches.
                line != null && (symbol.file == line.groupValues[1] || symbol.file.endsWith("/" + line.groupValues[1])) &&
                    line.groupValues[2].toInt() in symbol.startLine..symbol.endLine -> 1
                '.' in text && (qualified == text || qualified.endsWith(".$text")) -> 2
                // Rank 2 needs a dot in the query and matches the whole qualified name or its tail
                // after a dot, so B.place matches A.B.place; rank 3 is the bare name.
                symbol.name == text -> 3
                else -> null
            }
        }
        return state().index.declarations.mapNotNull { d -> rank(d)?.let { it to d.symbol } }
            .sortedWith(compareBy({ it.first }, { it.second.endLine - it.second.startLine }, { it.second.file }, { it.second.startLine }))
            .take(limit).map { it.second }
    }

    /** Runs [block] on the index of the files as they stand at Git revision [ref] (WORKTREE: the files on disk now). */
    fun <T> withRevision(ref: String, block: (RevisionIndex) -> T): T {
        // checkNotNull turns each failure here into an IllegalStateException with the message
        // shown.
        val folder = checkNotNull(folder) { "No folder is open" }
        val index = checkNotNull(GitRepository.open(folder)) { "$folder is not a Git repository" }.use { git ->
            val at = checkNotNull(git.resolve(ref)) { "Unknown revision $ref" }
            // The working tree uses the live index and reads nothing through Git.
            val sha = at.sha ?: return@use state().index
            // Only one commit index is kept, so asking for another sha rebuilds and replaces it.
            // Each file is read once for detection and again for its text, and a path with no text
            // indexes as empty.
            synchronized(this) {
                revision?.takeIf { it.first == sha }?.second
                    ?: RevisionIndex.build(git.files(at).filter { path -> Language.detect(path) { git.read(at, path) } != null }
                        .associateWith { git.read(at, it).orEmpty() }).also { revision = sha to it }
            }
        }
        // block runs after the repository is closed and outside the lock.
        return block(index)
    }

    private companion object {
        val LINE_QUERY = Regex("(.+):(\\d+)")
    }
}
