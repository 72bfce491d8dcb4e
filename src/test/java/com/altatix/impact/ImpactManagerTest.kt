/*
 * Tests ImpactManager against real Git history: JGit creates a repository in a temporary folder,
 * and each test commits edits to copies of calc and to a file of callers. Range impact must find
 * the changed files, classify each file's change and reach the callers of what changed, including
 * for deleted files and the working tree. Other tests call GitRepository's line edits and rename
 * detection directly, check that ImpactManager registers its caches, and check MemoryCache
 * eviction and shared loading.
 */
package com.altatix.impact

import app.diff.CacheRegistry
import app.diff.GitRepository
import app.diff.MemoryCache
import app.diff.SymbolIndex
import app.diff.calc
import app.diff.impactManager
import com.altatix.cache.MemoryPolicy
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.dircache.DirCacheEditor
import org.eclipse.jgit.dircache.DirCacheEntry
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ImpactManagerTest {
    @TempDir
    lateinit var folder: Path

    private fun write(path: String, text: String) = folder.resolve(path).also { it.parent.createDirectories() }.writeText(text)
    private fun edit(path: String, change: (String) -> String) = write(path, change(folder.resolve(path).readText()))

    /**
     * Adding "." stages new and changed files, and the second add with setUpdate stages deletions,
     * which the first add leaves out.
     */
    private fun commit() = Git.open(folder.toFile()).use { git ->
        git.add().addFilepattern(".").call()
        git.add().addFilepattern(".").setUpdate(true).call()
        git.commit().setMessage("change").setAuthor("t", "t@t").setCommitter("t", "t@t").setSign(false).call()
    }

    /** Four classes and their callers, committed once. */
    private fun repository() {
        Git.init().setDirectory(folder.toFile()).setInitialBranch("main").call().close()
        // Each copy of calc gets its own class name, so that one file can carry each kind of
        // change.
        for (name in listOf("Move", "Rename", "Format", "Change")) write("src/$name.kt", calc.replace("Calc", name))
        // useChange calls Change.twice, useTotal calls Move.total, and outer reaches twice through
        // useChange, two hops away.
        write("src/Callers.kt", "fun useChange() = Change().twice(1)\nfun useTotal() = Move().total(listOf(1))\nfun outer() = useChange()\n")
        commit()
    }

    /**
     * Each call builds a new index, so it reads the files as they are now.
     */
    private fun manager() = impactManager(SymbolIndex(folder))

    @Test
    fun `a range reports its changed files, what they reach and what kind of change each is`() = runBlocking {
        repository()
        val twice = "    fun twice(a: Int): Int {\n        return a * 2\n    }\n\n"
        edit("src/Move.kt") { it.replace(twice, "").replace("return a / 2\n    }\n", "return a / 2\n    }\n\n" + twice.trimEnd('\n') + "\n") }
        edit("src/Rename.kt") { it.replace("sum", "acc") }
        edit("src/Format.kt") { it.replace("    fun half", "    // halves\n    fun half") }
        edit("src/Change.kt") { it.replace("a * 2", "a * 4") }
        commit()
        // The range runs from the parent of HEAD to HEAD, and its changed files come back in path
        // order.
        val range = manager().rangeImpact("HEAD~1", "HEAD")!!
        assertEquals(listOf("src/Change.kt", "src/Format.kt", "src/Move.kt", "src/Rename.kt"), range.changedFiles)
        assertEquals(
            mapOf("src/Change.kt" to "change", "src/Format.kt" to "format", "src/Move.kt" to "move", "src/Rename.kt" to "rename"),
            range.fileDiffs.mapValues { it.value.defaultResult.kind.id },
        )
        assertTrue(range.impact.seeds.any { it.qualified == "Change.twice" })
        assertEquals(listOf("useChange" to 1, "outer" to 2), range.impact.callers.filter { it.qualified in setOf("useChange", "outer") }.map { it.qualified to it.hops })

        edit("src/Callers.kt") { it.replace("listOf(1)", "listOf(2)") }
        write("src/Untracked.kt", "fun loose() = 1\n")
        // "WORKTREE" compares HEAD with the files on disk, and the untracked file is left out.
        val worktree = manager().rangeImpact("HEAD", "WORKTREE")!!
        assertEquals(listOf("src/Callers.kt"), worktree.changedFiles)
        assertEquals(listOf("useTotal"), worktree.impact.seeds.map { it.qualified })
        // A base that does not resolve makes the whole range null.
        assertNull(manager().rangeImpact("no-such-ref", "WORKTREE"))
    }

    @Test
    fun `a deleted file marks its declarations at the base and reaches their callers as they stood`() = runBlocking {
        repository()
        // A submodule at the base: its entry names a commit that this repository does not hold.
        Git.open(folder.toFile()).use { git ->
            git.repository.lockDirCache().editor().apply {
                add(object : DirCacheEditor.PathEdit("lib") {
                    override fun apply(entry: DirCacheEntry) {
                        entry.fileMode = FileMode.GITLINK
                        entry.setObjectId(ObjectId.fromString("1".repeat(40)))
                    }
                })
            }.commit()
            git.commit().setMessage("submodule").setAuthor("t", "t@t").setCommitter("t", "t@t").setSign(false).call()
        }
        // Change.kt exists only at the base, so its declarations must be looked up in the base
        // revision.
        folder.resolve("src/Change.kt").deleteExisting()
        commit()
        val range = manager().rangeImpact("HEAD~1", "HEAD")!!
        // Every declaration of the deleted file becomes a seed, the class as well as its
        // functions.
        assertTrue(range.impact.seeds.map { it.qualified }.containsAll(listOf("Change", "Change.twice", "Change.half")))
        assertEquals(listOf("useChange" to 1, "outer" to 2), range.impact.callers.filter { it.qualified != "useTotal" }.map { it.qualified to it.hops })
    }

    @Test
    fun `computeImpact reaches the callers of the declarations a span touches`() = runBlocking {
        repository()
        val span = ImpactManager.ChangedSpan("src/Change.kt", baseStart = 9, baseEnd = 9, headStart = 9, headEnd = 9)
        val impact = manager().computeImpact("HEAD", "WORKTREE", mapOf("src/Change.kt" to listOf(span)))
        // The seeds are the function the span touches and the class that encloses it.
        assertEquals(setOf("Change", "Change.twice"), impact.getValue("src/Change.kt").seeds.map { it.qualified }.toSet())
        // Callers come in order of hops: useChange at one hop, outer at two.
        assertEquals(listOf("useChange", "outer"), impact.getValue("src/Change.kt").callers.map { it.qualified })
    }

    @Test
    fun `register puts both caches into the registry`() {
        val registry = CacheRegistry()
        manager().register(registry)
        assertEquals(setOf("Change impact", "Impact graph"), registry.caches.keys)
    }

    @Test
    fun `line edits are the changed regions of two texts`() {
        // Each edit becomes base start, base line count, head start, head line count.
        fun edits(old: String, new: String) = GitRepository.lineEdits(old, new).map { listOf(it.baseStart, it.baseLines, it.headStart, it.headLines) }
        assertEquals(listOf(listOf(3, 0, 3, 2)), edits("a\nb\nc\n", "a\nb\nx\ny\nc\n"))
        assertEquals(listOf(listOf(2, 1, 2, 0)), edits("a\nb\nc\n", "a\nc\n"))
        assertEquals(listOf(listOf(2, 2, 2, 1)), edits("a\nb\nc\nd\n", "a\nx\nd\n"))
    }

    @Test
    fun `changes find a renamed file and leave untracked files out`() {
        repository()
        folder.resolve("src/Move.kt").deleteExisting()
        // The new file differs from Move.kt only in "a / 3", close enough to count as a rename.
        write("src/Moved.kt", calc.replace("Calc", "Move").replace("a / 2", "a / 3"))
        commit()
        write("src/Untracked.kt", "fun loose() = 1\n")
        GitRepository.open(folder)!!.use { git ->
            val change = git.changes(git.resolve("HEAD~1")!!, git.resolve("HEAD")!!).single()
            // For a rename, path is the head path; basePath and headPath give both sides.
            assertEquals(listOf("src/Moved.kt", "src/Move.kt", "src/Moved.kt", "RENAME"), listOf(change.path, change.basePath, change.headPath, change.status))
            assertEquals(emptyList<Any>(), git.changes(git.resolve("HEAD")!!, git.resolve("WORKTREE")!!))
        }
    }

    @Test
    fun `the cache keeps values for their ttl, evicts the least recent past its size or weight, and shares a load`() = runBlocking {
        // SupervisorJob keeps a failed load from cancelling the scope that the caches share.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val loads = AtomicInteger()
        // Each load is counted and takes 20 ms, so the concurrent calls at the end overlap.
        suspend fun MemoryCache<String, String>.get(key: String, value: String = key) = getOrLoad(key) { loads.incrementAndGet(); delay(20); value }

        val fleeting = MemoryCache<String, String>(scope, MemoryPolicy(10, Duration.ofMillis(300), 100)) { 1 }
        fleeting.get("a"); fleeting.get("a")
        assertEquals(1, loads.get())
        // 400 ms is longer than the 300 ms lifetime, so the next get loads again.
        delay(400)
        fleeting.get("a")
        assertEquals(2, loads.get())

        val small = MemoryCache<String, String>(scope, MemoryPolicy(2, Duration.ofMinutes(1), 100)) { 1 }
        loads.set(0)
        // With room for two entries, getting a again makes b the least recent, so c evicts b and a
        // stays: three loads in all.
        small.get("a"); small.get("b"); small.get("a"); small.get("c")
        small.get("a")
        assertEquals(3, loads.get())
        small.get("b")
        assertEquals(4, loads.get())

        val light = MemoryCache<String, String>(scope, MemoryPolicy(10, Duration.ofMinutes(1), 10)) { it.length.toLong() }
        loads.set(0)
        // Each six-character value weighs 6, so loading b brings the total to 12, over the limit
        // of 10, and evicts a, the least recent entry.
        light.get("a", "xxxxxx"); light.get("b", "yyyyyy"); light.get("b")
        assertEquals(2, loads.get())
        light.get("a")
        assertEquals(3, loads.get())

        loads.set(0)
        // Three concurrent gets of a new key share one load, and all three receive its value.
        assertEquals(listOf("s", "s", "s"), (1..3).map { async { light.get("shared", "s") } }.awaitAll())
        assertEquals(1, loads.get())
    }
}
