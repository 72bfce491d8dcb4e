/*
 * Works out which code is affected by edits in a workspace. It builds an impact graph from the
 * current symbol index, the reachability entry points and the boundary crossings, and caches that
 * graph per workspace snapshot. rangeImpact resolves two git revisions and reads each changed
 * file's base and head text. It maps line edits onto head graph nodes and base-revision symbols,
 * runs semantic hunk diffs in parallel, and caches the report. computeImpact takes spans supplied
 * by the caller and returns one result per file. Both paths add base-side symbols that are missing
 * from the current graph, together with their incoming edges at the base revision.
 */
package com.altatix.impact

import app.diff.CacheRegistry
import app.diff.GitRepository
import app.diff.HunkClassifier
import app.diff.HunkDiffer
import app.diff.ImpactGraphBuilder
import app.diff.MemoryCache
import app.diff.ReachabilityIndex
import app.diff.RevisionIndex
import app.diff.SymbolIndex
import com.altatix.boundary.BoundaryManager
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SymbolResponse
import com.altatix.git.GitChange
import com.altatix.sourceparser.Language
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * Caches the impact graph of the workspace and exposes impact analysis for
 * changed files and revision ranges, keyed by workspace snapshot and revisions.
 */
class ImpactManager(
    private val workspace: SymbolIndex,
    private val reachability: ReachabilityIndex,
    internal val boundaries: BoundaryManager,
    scope: CoroutineScope,
    internal val semanticDiff: HunkDiffer = HunkDiffer(),
) {

    /**
     * Report cache keyed by the string from snapshotKey and weighed with RangeImpact.weight; 64L *
     * 1024 * 1024 sets maxWeight to 67,108,864.
     */
    private val changeImpactCache =
        MemoryCache<String, RangeImpact>(scope, MemoryPolicy(16, Duration.ofMinutes(30), maxWeight = 64L * 1024 * 1024), weigher = ::rangeWeight)
    /**
     * Graph cache keyed by "root|snapshot" and weighed by the estimate computed in buildGraph,
     * with maxWeight 33,554,432.
     */
    private val impactGraphCache =
        MemoryCache<String, ImpactGraph>(scope, MemoryPolicy(4, Duration.ofMinutes(30), maxWeight = 32L * 1024 * 1024), weigher = ::graphWeight)

    /**
     * Hands both caches to the registry under fixed display names.
     */
    fun register(registry: CacheRegistry) {
        registry.register("Change impact", changeImpactCache)
        registry.register("Impact graph", impactGraphCache)
    }

    /**
     * Impact of changing one graph node. Returns null when the graph is unavailable
     * or has no node with the given id.
     */
    suspend fun impactOfSymbol(id: String): ImpactResult? {
        // Null here means there is no workspace root.
        val graph = loadGraph() ?: return null
        // An unknown id yields null rather than an empty result.
        if (id !in graph.nodes) return null
        // A single-id seed, with no extra edges or base nodes.
        return graph.impact.analyze(listOf(id))
    }

    /**
     * Impact report for a revision range, cached under a key built from the
     * workspace, its snapshot and the resolved revisions.
     */
    suspend fun rangeImpact(baseRef: String, headRef: String): RangeImpact? {
        // This local Path shadows the workspace property, so the next line has to reach the index
        // through this.workspace.
        val workspace = workspace.root() ?: return null
        val snapshotToken = this.workspace.state().snapshot ?: return null
        // Null when git cannot resolve the refs, when the base is the worktree, or when the base
        // has no sha. In those cases nothing is cached and the call returns null.
        val key = snapshotKey(workspace, snapshotToken, baseRef, headRef) ?: return null
        // The loader runs only on a cache miss for this key.
        return changeImpactCache.getOrLoad(key) { computeRangeImpact(workspace, baseRef, headRef) }
    }

    /**
     * Compute, for each entry of changed spans, the impact result under the current
     * graph snapshot. Base-side symbols are looked up at [ref].
     */
    suspend fun computeImpact(
        ref: String,
        headRef: String,
        changedSpans: Map<String, List<ChangedSpan>>,
    ): Map<String, ImpactResult> {
        if (changedSpans.isEmpty()) return emptyMap()
        val graph = loadGraph() ?: return emptyMap()
        val nodesByFile = graph.nodes.values.groupBy { it.file }
        // Each span contributes its base path, or its head path when there is no base path. The
        // linked set removes duplicates and keeps first-seen order.
        val paths = changedSpans.values.flatten().mapNotNullTo(linkedSetOf()) { span ->
            span.baseFile ?: span.file
        }
        // Base-side symbols for every touched path are loaded once at ref and shared by all spans.
        val symbolsByFile = loadSymbols(ref, paths)

        val allSymbolIds = linkedSetOf<String>()
        val changedIdsByFile = LinkedHashMap<String, Set<String>>()
        for ((file, spans) in changedSpans) {
            val changedIds = mutableSetOf<String>()
            for (span in spans) {
                val fileNodes = nodesByFile[span.file].orEmpty()
                if (span.headStart != null && span.headEnd != null) {
                    for (node in fileNodes) {
                        if (node.endLine >= span.headStart && node.startLine <= span.headEnd) changedIds.add(node.id)
                    }
                } else if (span.baseStart == null) {
                    fileNodes.forEach { changedIds += it.id }
                }
                // Base symbols are looked up under baseFile, so a renamed file still finds its old
                // symbols.
                val symbolPath = span.baseFile ?: span.file
                for (symbol in symbolsByFile[symbolPath].orEmpty()) {
                    // Base symbols that match are also collected into allSymbolIds, so their
                    // incoming edges can be resolved afterwards.
                    if (span.baseStart != null && span.baseEnd != null) {
                        if (symbol.endLine >= span.baseStart && symbol.startLine <= span.baseEnd) {
                            changedIds += symbol.id
                            allSymbolIds += symbol.id
                        }
                    } else if (span.headStart == null) {
                        changedIds += symbol.id
                        allSymbolIds += symbol.id
                    }
                }
            }
            // Ids from all spans under the same key are merged into one set.
            changedIdsByFile[file] = changedIds
        }

        // Edges and nodes are resolved once at ref for the base symbols of all files, and every
        // per-file analysis below shares them.
        val (edges, referencedNodes) = resolveEdges(ref, allSymbolIds)
        val nodes = HashMap(referencedNodes)
        symbolsByFile.values.forEach { symbols ->
            for (symbol in symbols) {
                // A base symbol becomes a synthetic node only if neither the revision index nor
                // the current graph already knows its id.
                if (symbol.id in allSymbolIds && symbol.id !in nodes && symbol.id !in graph.nodes) {
                    nodes[symbol.id] = symbol.toFlowNode()
                }
            }
        }
        // Each file is analyzed on its own changed ids against the shared edges and nodes.
        return changedIdsByFile.mapValues { (_, ids) -> graph.impact.analyze(ids, edges, nodes) }
    }

    /**
     * Returns null without a root. Without a snapshot token the graph is rebuilt on every call and
     * never cached.
     */
    private suspend fun loadGraph(): ImpactGraph? {
        val workspace = workspace.root() ?: return null
        val snapshotToken = this.workspace.state().snapshot ?: return buildGraph()
        return impactGraphCache.getOrLoad("$workspace|$snapshotToken") { buildGraph() }
    }

    /**
     * The reachability and boundary snapshots load concurrently while the symbol graph is read on
     * IO. coroutineScope waits for both async tasks, or cancels them if this block fails.
     */
    private suspend fun buildGraph(): ImpactGraph = coroutineScope {
        val entrySnapshot = async { reachability.snapshot() }
        val boundarySnapshot = async { boundaries.snapshot() }
        val graph = runInterruptible(Dispatchers.IO) { workspace.state().graph() }
        val entries = entrySnapshot.await()
        val crossings = boundarySnapshot.await()
        // If ids repeat, associateBy keeps the last node for each id.
        val byId = graph.nodes.associateBy { it.id }
        val impactGraph = ImpactGraphBuilder.build(
            byId,
            graph.edges,
            crossings?.links.orEmpty(),
            crossings?.ends.orEmpty(),
            entries?.entryPoints.orEmpty(),
        )
        // Rough size estimate: 1,000 nodes, 5,000 edges, 10 links and 20 entry points give 128,000
        // + 80,000 + 320 + 960 = 209,280.
        ImpactGraph(
            nodes = byId,
            impact = impactGraph,
            weight = byId.size * 128L + graph.edges.size * 16L +
                crossings?.links.orEmpty().size * 32L +
                entries?.entryPoints.orEmpty().size * 48L,
        )
    }

    /**
     * Resolving the git revisions blocks, so it runs on IO and can be interrupted if the coroutine
     * is cancelled.
     */
    private suspend fun snapshotKey(
        workspace: Path,
        snapshotToken: String,
        baseRef: String,
        headRef: String,
    ): String? = runInterruptible(Dispatchers.IO) {
        revisionKey(workspace, baseRef, headRef, snapshotToken)
    }

    private suspend fun computeRangeImpact(
        workspace: Path,
        baseRef: String,
        headRef: String,
    ): RangeImpact {
        // Without a graph the result is an empty report, and rangeImpact caches it under the key.
        val graph = loadGraph() ?: return RangeImpact(baseRef, headRef, emptyList(), ImpactResult.EMPTY, emptyMap())
        val changes = runInterruptible(Dispatchers.IO) { loadChanges(workspace, baseRef, headRef) }
        val nodesByFile = graph.nodes.values.groupBy { it.file }
        // Only changes that have a base path need base symbols.
        val basePaths = changes.mapNotNullTo(linkedSetOf()) { it.change.basePath }
        val baseSymbolsByFile = loadSymbols(baseRef, basePaths)
        val changedIds = linkedSetOf<String>()
        val changedBaseSymbolIds = linkedSetOf<String>()
        val changed = ArrayList<Triple<String, Language, Pair<String, String>>>()
        changes.forEach { change ->
            val path = change.change.path
            when {
                change.oldText != null && change.newText != null -> {
                    // Each region gives start lines and line counts on the base side and on the
                    // head side.
                    val regions = GitRepository.lineEdits(change.oldText, change.newText)
                    val fileNodes = nodesByFile[path].orEmpty()
                    val baseSymbols = baseSymbolsByFile[change.change.basePath ?: path].orEmpty()
                    for (region in regions) {
                        val headStart = region.headStart
                        // The end is inclusive: start 10 with 3 lines gives 10..12. A zero-line
                        // region gives end == start.
                        val headEnd = region.headStart + maxOf(0, region.headLines - 1)
                        for (node in fileNodes) {
                            val matches = if (region.headLines > 0) {
                                node.endLine >= headStart && node.startLine <= headEnd
                            } else {
                                node.startLine < headStart && node.endLine >= headStart
                            }
                            if (matches) changedIds.add(node.id)
                        }

                        val baseStart = region.baseStart
                        val baseEnd = region.baseStart + maxOf(0, region.baseLines - 1)
                        for (symbol in baseSymbols) {
                            // The same rule applies on the base side, so pure insertions mark the
                            // base symbols that enclose the point.
                            val matches = if (region.baseLines > 0) {
                                symbol.endLine >= baseStart && symbol.startLine <= baseEnd
                            } else {
                                symbol.startLine < baseStart && symbol.endLine >= baseStart
                            }
                            if (matches) {
                                changedIds.add(symbol.id)
                                changedBaseSymbolIds.add(symbol.id)
                            }
                        }
                    }
                    // Only files detected as code whose texts are both at most 400,000 characters
                    // go to the semantic diff. Every other change still contributes its ids.
                    val language = Language.detect(path) { change.newText }
                    if (language != null && language.code && change.oldText.length <= 400_000 && change.newText.length <= 400_000) {
                        changed.add(Triple(path, language, change.oldText to change.newText))
                    }
                }
                // Only new text (an added file): every head node of the path is changed.
                change.newText != null -> nodesByFile[path].orEmpty().forEach { changedIds.add(it.id) }
                // Only old text (a removed file): every base symbol is changed. If both texts are
                // null, the change adds nothing.
                change.oldText != null -> {
                    baseSymbolsByFile[change.change.basePath ?: path].orEmpty().forEach { symbol ->
                        changedIds.add(symbol.id)
                        changedBaseSymbolIds.add(symbol.id)
                    }
                }
            }
        }

        val hunksByFile = LinkedHashMap<String, HunkClassifier>()
        if (changed.isNotEmpty()) {
            // The diffs run concurrently. If one fails, awaitAll rethrows and coroutineScope
            // cancels the rest.
            val results = coroutineScope {
                changed.map { (path, language, texts) ->
                    async { path to semanticDiff.diffSources(language, texts.first, texts.second) }
                }.awaitAll()
            }
            // A diff that returns a null classifier is left out. The map follows the order of the
            // changes.
            results.forEach { (path, classifier) ->
                if (classifier != null) hunksByFile[path] = classifier
            }
        }
        // Edges are resolved only for base symbols, since head nodes already sit in the graph.
        val (edges, referencedNodes) = resolveEdges(baseRef, changedBaseSymbolIds)
        val nodes = HashMap(referencedNodes)
        baseSymbolsByFile.values.forEach { symbols ->
            for (symbol in symbols) {
                if (symbol.id in changedBaseSymbolIds && symbol.id !in nodes && symbol.id !in graph.nodes) {
                    nodes[symbol.id] = symbol.toFlowNode()
                }
            }
        }
        // One analysis over all changed ids from every file.
        val result = graph.impact.analyze(changedIds, edges, nodes)
        return RangeImpact(
            base = baseRef,
            head = headRef,
            changedFiles = changes.map { it.change.path },
            impact = result,
            fileDiffs = hunksByFile,
        )
    }

    /** Symbols per file at [ref]; empty when the ref is blank, nothing is asked or the lookup fails. */
    private suspend fun loadSymbols(ref: String?, paths: Set<String>): Map<String, List<SymbolResponse>> {
        // With no ref or no paths there is nothing to look up.
        if (ref.isNullOrBlank() || paths.isEmpty()) return emptyMap()
        // Any failure in the revision lookup yields an empty map instead of propagating.
        return runCatching { workspace.withRevision(ref) { index -> loadSymbolMap(paths, index) } }
            .getOrDefault(emptyMap())
    }

    /** Incoming edges and known nodes for [ids] at [ref]; empty when the ref is blank, nothing is asked or the lookup fails. */
    private suspend fun resolveEdges(
        ref: String?,
        ids: Collection<String>,
    ): Pair<Map<String, List<String>>, Map<String, FlowNode>> {
        // Returns an empty pair when there is no ref or no ids to resolve.
        if (ref.isNullOrBlank() || ids.isEmpty()) return emptyMap<String, List<String>>() to emptyMap<String, FlowNode>()
        return runCatching { workspace.withRevision(ref) { index -> resolveEdgeMap(ids, index) } }
            .getOrDefault(emptyMap<String, List<String>>() to emptyMap<String, FlowNode>())
    }

    /**
     * Passes an empty string in the slot between endLine and kind.
     */
    private fun SymbolResponse.toFlowNode(): FlowNode =
        FlowNode(id, name, owner, language, file, startLine, endLine, "", kind)

    private companion object {
        fun rangeWeight(impact: RangeImpact): Long = impact.weight
        fun graphWeight(graph: ImpactGraph): Long = graph.weight

        // Null when the repository will not open, either ref does not resolve, the base is the
        // worktree, or the base has no sha. Such requests are not cached.
        fun revisionKey(workspace: Path, baseRef: String, headRef: String, snapshotToken: String): String? =
            GitRepository.open(workspace)?.use { repo ->
                val base = repo.resolve(baseRef) ?: return@use null
                if (base.isWorktree) return@use null
                val head = repo.resolve(headRef) ?: return@use null
                val baseSha = base.sha ?: return@use null
                val headKey = if (head.isWorktree) {
                    "WORKTREE:" + repo.changes(base, head).joinToString(",") {
                        val stamp = it.headPath?.let(repo::stamp)
                        "${it.path}:${it.status}:${stamp?.size ?: -1L}:${stamp?.modified?.toEpochMilli() ?: -1L}"
                    }
                } else {
                    // The sha is preferred, with rev as the fallback.
                    head.sha ?: head.rev
                }
                "$workspace|$snapshotToken|$baseSha|$headKey"
            }

        // Empty when the repository will not open or either ref does not resolve. A side's text is
        // null when the change has no path on that side.
        fun loadChanges(workspace: Path, baseRef: String, headRef: String): List<ChangeRef> =
            GitRepository.open(workspace)?.use { repo ->
                val base = repo.resolve(baseRef) ?: return@use emptyList()
                val head = repo.resolve(headRef) ?: return@use emptyList()
                repo.changes(base, head).map { change ->
                    ChangeRef(
                        change = change,
                        oldText = change.basePath?.let { repo.read(base, it) },
                        newText = change.headPath?.let { repo.read(head, it) },
                    )
                }
            }.orEmpty()

        // Each element of ids is passed to index.symbols as a file path, matching the paths that
        // loadSymbols supplies.
        fun loadSymbolMap(ids: Set<String>, index: RevisionIndex): Map<String, List<SymbolResponse>> =
            ids.associateWith { index.symbols(it) }

        // For each id, this records the id's own node and its incoming edges, skipping blank and
        // self sources, and records the node for each source.
        fun resolveEdgeMap(ids: Collection<String>, index: RevisionIndex): Pair<Map<String, List<String>>, Map<String, FlowNode>> {
            val edges = HashMap<String, MutableList<String>>()
            val nodes = HashMap<String, FlowNode>()
            ids.forEach { id ->
                index.node(id)?.let { nodes[id] = it }
                index.incomingEdges(id, false)
                    .filter { it.from.isNotBlank() && it.from != id }
                    .forEach {
                        // Sources are not deduplicated, so repeated edges add repeated entries.
                        edges.getOrPut(id) { mutableListOf() }.add(it.from)
                        index.node(it.from)?.let { node -> nodes[it.from] = node }
                    }
            }
            return edges to nodes
        }
    }

    /** A changed region of a file, expressed against base/head line numbers. */
    data class ChangedSpan(
        val file: String,
        val baseFile: String? = null,
        val baseStart: Int? = null,
        val baseEnd: Int? = null,
        val headStart: Int? = null,
        val headEnd: Int? = null,
    )

    /** A git change with the file contents at the base and head revisions. */
    private class ChangeRef(val change: GitChange, val oldText: String?, val newText: String?)

    /** Cache entry retaining the symbol metadata needed for impact expansion. */
    private class ImpactGraph(
        val nodes: Map<String, FlowNode>,
        val impact: ImpactGraphBuilder.ImpactGraph,
        val weight: Long,
    )
}
