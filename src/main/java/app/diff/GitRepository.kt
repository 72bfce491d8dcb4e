/*
 * Wraps a JGit repository opened on a folder's working tree. It resolves refs into revisions,
 * lists the files changed between two revisions with renames detected, and reads file texts, file
 * lists and disk stamps. A revision is either a commit sha or the WORKTREE marker, and each method
 * branches on that. Commits are read through parsed trees cached per sha, and the working tree is
 * read from disk. Instances come only from open, and close releases the repository, so callers
 * hold one in a use block. lineEdits stands apart and diffs two texts in memory.
 */
package app.diff

import com.altatix.git.GitChange
import java.io.Closeable
import java.io.File
import java.nio.file.Path
import java.time.Instant
import org.eclipse.jgit.diff.ContentSource
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.HistogramDiff
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.diff.RenameDetector
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.NullProgressMonitor
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevTree
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.AbstractTreeIterator
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.FileTreeIterator
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.util.io.DisabledOutputStream

/** Read access to the Git repository of a folder: revisions, changed files, file texts at a revision. */
class GitRepository private constructor(private val repository: Repository) : Closeable {
    /** A resolved revision: a commit with its [sha], or the working tree, which has none. */
    class Revision(val rev: String, val sha: String?) {
        /**
         * resolve leaves the sha null only for WORKTREE, so this check stands for that marker.
         */
        val isWorktree: Boolean get() = sha == null
    }

    /**
     * Size in bytes and last-modified time of a working-tree file, read from disk.
     */
    class Stamp(val size: Long, val modified: Instant)

    /** One changed region, 1-based as a unified diff's hunk header gives it; a side with no lines starts at the line after the change. */
    class LineEdit(val baseStart: Int, val baseLines: Int, val headStart: Int, val headLines: Int)

    /** [WORKTREE] is the working tree; an unknown ref gives null. */
    fun resolve(ref: String): Revision? =
        if (ref == WORKTREE) Revision(ref, null)
        else runCatching { repository.resolve("$ref^{commit}") }.getOrNull()?.let { Revision(ref, it.name) }

    /** The files that differ from [base] to [head], renames found; a working-tree head counts tracked files only. */
    fun changes(base: Revision, head: Revision): List<GitChange> {
        // The formatter only scans, since its output stream discards everything; use closes it
        // once the entries are listed.
        val entries = DiffFormatter(DisabledOutputStream.INSTANCE).use { diff ->
            diff.setRepository(repository)
            // With a working-tree head, the head side reads files from disk, so untracked files
            // show up as ADD entries too.
            val raw = diff.scan(iterator(base), iterator(head))
            // Keeping only ADD entries whose new path is in the index drops untracked files but
            // keeps staged new ones; modified and deleted entries pass unchanged.
            if (head.isWorktree) {
                val index = repository.readDirCache()
                raw.filter { it.changeType != DiffEntry.ChangeType.ADD || index.findEntry(it.newPath) >= 0 }
            } else raw
        }
        // Rename detection pairs DELETE and ADD entries with similar content into RENAME or COPY
        // entries; other entries pass through.
        val renames = RenameDetector(repository).apply { addAll(entries) }
        val detected = repository.newObjectReader().use { reader ->
            val headSource = if (head.isWorktree) ContentSource.create(FileTreeIterator(repository)) else ContentSource.create(reader)
            // Base content always comes from the object database. Head content comes from disk
            // when the head is the working tree, whose files need not be stored as blobs.
            renames.compute(ContentSource.Pair(ContentSource.create(reader), headSource), NullProgressMonitor.INSTANCE)
        }
        return detected.map { entry ->
            val basePath = entry.oldPath.takeUnless { entry.changeType == DiffEntry.ChangeType.ADD }
            // An ADD keeps only its head path and a DELETE only its base path; renames, copies and
            // modifications keep both.
            val headPath = entry.newPath.takeUnless { entry.changeType == DiffEntry.ChangeType.DELETE }
            // The change is named by its head path when there is one, else by its base path, so a
            // deleted file keeps its old path; the type is the change type's name, such as MODIFY
            // or RENAME.
            GitChange(headPath ?: basePath!!, basePath, headPath, entry.changeType.name)
        }
    }

    /** The text of [path] at [revision] (on disk for the working tree), null where there is none, as for a submodule. */
    fun read(revision: Revision, path: String): String? {
        // Working-tree reads go straight to disk, and a missing path or a folder gives null.
        if (revision.isWorktree) return File(repository.workTree, path).takeIf { it.isFile }?.readText()
        // forPath gives null when the commit lacks the path. Only a blob entry is read, so a
        // folder or a submodule entry gives null; blob bytes are decoded as UTF-8.
        return TreeWalk.forPath(repository, path, tree(revision))?.use { walk ->
            walk.takeIf { it.getFileMode(0).objectType == Constants.OBJ_BLOB }?.let { repository.open(it.getObjectId(0)).bytes.toString(Charsets.UTF_8) }
        }
    }

    /** Every file path of a commit. */
    fun files(revision: Revision): List<String> = TreeWalk(repository).use { walk ->
        walk.addTree(tree(revision))
        // Walking recursively descends into folders, so only files are listed, each by its full
        // path from the root.
        walk.isRecursive = true
        buildList { while (walk.next()) add(walk.pathString) }
    }

    /**
     * Only the working tree has stamps; a missing path or a folder gives null.
     */
    fun stamp(path: String): Stamp? =
        File(repository.workTree, path).takeIf { it.isFile }?.let { Stamp(it.length(), Instant.ofEpochMilli(it.lastModified())) }

    override fun close() = repository.close()

    /** Each commit's tree is parsed once per opening, though every file read at it asks for the tree. */
    private val trees = HashMap<String, RevTree>()

    /**
     * Keyed by sha, so two refs naming one commit share one parse. Only commit revisions may come
     * here, because the sha!! throws for the working tree.
     */
    private fun tree(revision: Revision): RevTree =
        trees.getOrPut(revision.sha!!) { RevWalk(repository).use { it.parseCommit(ObjectId.fromString(revision.sha)).tree } }

    /**
     * The working-tree side iterates files on disk, and a commit side iterates its cached tree.
     */
    private fun iterator(revision: Revision): AbstractTreeIterator =
        if (revision.isWorktree) FileTreeIterator(repository)
        else repository.newObjectReader().use { CanonicalTreeParser(null, it, tree(revision)) }

    companion object {
        /**
         * The ref that resolve turns into the working-tree revision; it is never handed to Git.
         */
        const val WORKTREE = "WORKTREE"

        /** The repository whose working tree is [path], null where there is none. */
        fun open(path: Path): GitRepository? =
            runCatching { GitRepository(FileRepositoryBuilder().setWorkTree(path.toFile()).setMustExist(true).build()) }.getOrNull()

        fun lineEdits(oldText: String, newText: String): List<LineEdit> =
            HistogramDiff().diff(RawTextComparator.DEFAULT, RawText(oldText.toByteArray()), RawText(newText.toByteArray()))
                .map { LineEdit(it.beginA + 1, it.endA - it.beginA, it.beginB + 1, it.endB - it.beginB) }
    }
}
