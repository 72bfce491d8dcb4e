/*
 * Turns a flow graph, boundary bridges, entry points and boundary ends into a reverse-adjacency
 * graph over integer ids, then answers backward reachability queries on it. The builder interns
 * every name to a dense id, counts incoming edges per callee, and fills a compressed-sparse-row
 * array of callers with an optional bridge label per slot. Each analyze call interns seeds and
 * overlay names, with unknown names getting scratch ids past the static range. It walks
 * breadth-first from the seeds over static and overlay callers, recording hop count, parent and
 * inherited bridge label per id. The reached ids become seed and caller symbols plus route,
 * framework and test entries, sorted by hops, file, line and qualified name.
 */
package app.diff

import com.altatix.boundary.BoundaryEnd
import com.altatix.boundary.BoundaryLink
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.impact.ImpactResult
import com.altatix.impact.ImpactSymbol
import com.altatix.impact.ReachedEntry
import com.altatix.reachability.EntryKind
import com.altatix.reachability.EntryPoint
import kotlin.comparisons.compareBy

/**
 * Compiles a flow graph plus boundary bridges, entry points and boundary ends into an
 * [ImpactGraph] for repeated impact queries.
 *
 * Everything is keyed on dense integer symbol indices instead of qualified-name strings, and
 * traversal walks a compressed-sparse-row reverse-adjacency array.
 *
 * ### Label dedup
 * Boundary-bridge edge labels (the link's kind `id` and `to.key`) are interned once at build time
 * into a small label table; each bridge edge stores only the label's index.
 *
 * ### Flat entry-point and boundary indices
 * Entry points and boundary ends are grouped by static symbol id at build time. Scratch ids
 * (names not present in the static graph) have no such metadata.
 *
 * ### Reverse-breadth-first queue
 * The propagation queue is an [IntRingQueue] of primitive ints.
 */
internal object ImpactGraphBuilder {

    /**
     * Interns every symbol mentioned by [nodesById], the valid [edges] and [boundaryLinks],
     * [entryPoints] and [boundaryEnds], and builds the reverse adjacency: for each symbol, the
     * slice `edgeOffsets[id] until edgeOffsets[id + 1]` of `edgeTargets` holds its callers.
     */
    fun build(
        nodesById: Map<String, FlowNode>,
        edges: List<FlowEdge>,
        boundaryLinks: List<BoundaryLink>,
        boundaryEnds: List<BoundaryEnd>,
        entryPoints: List<EntryPoint>,
    ): ImpactGraph {
        // Names map to ids and ids to names through this pair; ids are list positions, so they run
        // densely from zero in first-interned order.
        val internedIds = HashMap<String, Int>(nodesById.size * 2 + 16)
        val names = ArrayList<String>(nodesById.size + 16)
        // A repeated name returns its existing id, so any number of calls for the same name yield
        // one id.
        fun internIfMissing(name: String): Int {
            val known = internedIds[name]
            if (known != null) return known
            val newId = names.size
            internedIds[name] = newId
            names.add(name)
            return newId
        }

        // Intern every symbol reachable from the nodes, static edges, bridges, entry points, and
        // boundary metadata.
        for (name in nodesById.keys) internIfMissing(name)
        // Blank endpoints and self-loops are dropped here, and the same filter is repeated in the
        // counting and filling passes; the three must agree or counts and filled slots would
        // diverge.
        for (edge in edges) {
            if (edge.from.isBlank() || edge.to.isBlank() || edge.from == edge.to) continue
            internIfMissing(edge.from)
            internIfMissing(edge.to)
        }
        // Bridges with a missing symbol on either side, or joining a symbol to itself, are ignored
        // in every pass.
        for (link in boundaryLinks) {
            val fromId = link.from.symbolId ?: continue
            val toId = link.to.symbolId ?: continue
            if (fromId == toId) continue
            internIfMissing(fromId)
            internIfMissing(toId)
        }
        for (point in entryPoints) internIfMissing(point.id)
        for (end in boundaryEnds) {
            end.symbolId?.let { internIfMissing(it) }
        }

        // From here on the id space is fixed: size equals the number of distinct interned names.
        val size = names.size
        val nameArray = names.toTypedArray()
        // Ids that came only from edges, bridges or metadata have no flow node, so their slot is
        // null.
        val nodes = Array<FlowNode?>(size) { i -> nodesById[nameArray[i]] }

        // Count reverse-edge indegree: each (from -> to) edge makes `from` a predecessor of `to`,
        // so from the frontier `to`, `from` is reachable in one hop.
        val edgeCounts = IntArray(size)
        var edgeTotal = 0
        for (edge in edges) {
            if (edge.from.isBlank() || edge.to.isBlank() || edge.from == edge.to) continue
            // The !! holds because the same edge passed the same filter in the interning loop.
            edgeCounts[internedIds[edge.to]!!]++
            edgeTotal++
        }
        // Bridge labels are interned in first-seen order.
        val labelIds = LinkedHashMap<String, Int>()
        // Identical kind and target-key pairs share one label index, so the label table grows only
        // with distinct bridge labels.
        for (link in boundaryLinks) {
            val fromId = link.from.symbolId ?: continue
            val toId = link.to.symbolId ?: continue
            if (fromId == toId) continue
            edgeCounts[internedIds[toId]!!]++
            edgeTotal++
            labelIds.putIfAbsent(link.kind.id + " " + link.to.key, labelIds.size)
        }
        // Prefix sum: for counts [1, 0, 2] the offsets are [0, 1, 1, 3], so id 0 owns slot 0, id 1
        // owns none and id 2 owns slots 1 and 2.
        val edgeOffsets = IntArray(size + 1)
        for (i in 0 until size) edgeOffsets[i + 1] = edgeOffsets[i] + edgeCounts[i]
        // Each cursor starts at its id's slice start and advances as callers are written, so after
        // both fill loops each cursor ends at the next id's offset.
        val cursors = edgeOffsets.copyOf(size)

        val edgeTargets = IntArray(edgeTotal)
        // -1 marks a plain call edge without a boundary label.
        val edgeLabelIds = IntArray(edgeTotal) { -1 }
        // Within a slice, plain call edges come first in input order, followed by bridges in input
        // order.
        for (edge in edges) {
            if (edge.from.isBlank() || edge.to.isBlank() || edge.from == edge.to) continue
            val targetId = internedIds[edge.to]!!
            val cursor = cursors[targetId]
            cursors[targetId] = cursor + 1
            edgeTargets[cursor] = internedIds[edge.from]!!
        }
        for (link in boundaryLinks) {
            val fromId = link.from.symbolId ?: continue
            val toId = link.to.symbolId ?: continue
            if (fromId == toId) continue
            val targetId = internedIds[toId]!!
            val cursor = cursors[targetId]
            cursors[targetId] = cursor + 1
            edgeTargets[cursor] = internedIds[fromId]!!
            // The label key is rebuilt exactly as when it was interned, so the lookup cannot miss.
            edgeLabelIds[cursor] = labelIds[link.kind.id + " " + link.to.key]!!
        }
        val labels = labelIds.keys.toTypedArray()
        // Entry points are grouped per id; ids without any keep a null slot, which analyze checks
        // before building entries.
        val entryPointsByNode = arrayOfNulls<List<EntryPoint>>(size)
        if (entryPoints.isNotEmpty()) {
            val grouped = HashMap<Int, MutableList<EntryPoint>>()
            for (point in entryPoints) {
                grouped.getOrPut(internedIds[point.id]!!) { ArrayList(2) }.add(point)
            }
            for ((nodeId, points) in grouped) {
                entryPointsByNode[nodeId] = points
            }
        }
        // Boundary ends with no symbol id are skipped, matching the interning loop.
        val boundaryEndsByNode = arrayOfNulls<List<BoundaryEnd>>(size)
        if (boundaryEnds.isNotEmpty()) {
            val grouped = HashMap<Int, MutableList<BoundaryEnd>>()
            for (end in boundaryEnds) {
                val symbolId = end.symbolId ?: continue
                grouped.getOrPut(internedIds[symbolId]!!) { ArrayList(2) }.add(end)
            }
            for ((nodeId, ends) in grouped) {
                boundaryEndsByNode[nodeId] = ends
            }
        }
        // The graph takes over the builder's map and arrays without copying them here.
        return ImpactGraph(
            internedIds = internedIds,
            names = nameArray,
            nodes = nodes,
            edgeOffsets = edgeOffsets,
            edgeTargets = edgeTargets,
            edgeLabelIds = edgeLabelIds,
            labels = labels,
            entryPointsByNode = entryPointsByNode,
            boundaryEndsByNode = boundaryEndsByNode,
        )
    }

    /**
     * The compiled impact graph. Per-query working arrays are allocated inside [analyze] only,
     * never stored here, so one instance can serve any number of [analyze] calls.
     */
    class ImpactGraph(
        private val internedIds: Map<String, Int>,
        private val names: Array<String>,
        private val nodes: Array<FlowNode?>,
        private val edgeOffsets: IntArray,
        private val edgeTargets: IntArray,
        private val edgeLabelIds: IntArray,
        private val labels: Array<String>,
        private val entryPointsByNode: Array<List<EntryPoint>?>,
        private val boundaryEndsByNode: Array<List<BoundaryEnd>?>,
    ) {
        /**
         * Propagate reachability backward from [impactedSymbols] through the static predecessor
         * graph plus the per-query [predecessors] overlay (extra predecessors keyed by symbol).
         * Node metadata comes from the static graph first and from [nodesById] otherwise.
         */
        fun analyze(
            impactedSymbols: Collection<String>,
            predecessors: Map<String, List<String>> = emptyMap(),
            nodesById: Map<String, FlowNode> = emptyMap(),
        ): ImpactResult {
            // Blank names are dropped and duplicates collapsed, so a seed list of only blanks
            // returns the empty result before any working arrays are allocated.
            val seeds = impactedSymbols.asSequence().filter { it.isNotBlank() }.distinct().toList()
            if (seeds.isEmpty()) return ImpactResult.EMPTY

            // Static ids occupy 0 until staticCount; scratch ids continue after it and live only
            // for this call.
            val staticCount = names.size
            val extraIds = HashMap<String, Int>()
            val extraNames = ArrayList<String>()
            fun intern(name: String): Int {
                // Static ids win over scratch ids, so an overlay can add callers to known symbols
                // but never shadow them.
                val known = internedIds[name] ?: extraIds[name]
                if (known != null) return known
                val id = staticCount + extraNames.size
                extraIds[name] = id
                extraNames.add(name)
                return id
            }
            // Seeds are interned before overlay names, so seeds unknown to the static graph get
            // the lowest scratch ids.
            val seedIds = IntArray(seeds.size) { i -> intern(seeds[i]) }
            // Overlay predecessors keyed by interned id; names unknown to the static graph get
            // scratch ids past its range for this call only.
            val overlayPredecessors: Map<Int, IntArray> = if (predecessors.isEmpty()) {
                emptyMap()
            } else {
                HashMap<Int, IntArray>(predecessors.size * 2).apply {
                    for ((symbol, callers) in predecessors) {
                        // An overlay entry with no callers is skipped, so its key is not interned
                        // on its account.
                        if (callers.isEmpty()) continue
                        this[intern(symbol)] = IntArray(callers.size) { i ->
                            intern(callers[i])
                        }
                    }
                }
            }
            // Computed only after every seed and overlay name is interned, so the per-id arrays
            // below cover all scratch ids.
            val total = staticCount + extraNames.size

            // hops[id] == -1 means "unreached"; 0 means "seed".
            val hops = IntArray(total) { -1 }
            // pathTo keeps the id that first reached each node, and labelId the bridge label it
            // carries; both stay -1 for seeds.
            val pathTo = IntArray(total) { -1 }
            val labelId = IntArray(total) { -1 }
            val reached = IntList(maxOf(16, seedIds.size * 4))
            val ring = IntRingQueue(maxOf(32, seedIds.size * 4))
            // Seeds are queued at hop 0 in input order, which also makes them the first entries of
            // reached.
            for (id in seedIds) {
                if (hops[id] == -1) {
                    hops[id] = 0
                    ring.addLast(id)
                    reached.add(id)
                }
            }
            // Breadth-first order, with each id stamped only on first reach, makes each hop count
            // the shortest distance from the nearest seed.
            while (ring.hasItems) {
                val symbol = ring.removeFirst()
                val nextHops = hops[symbol] + 1
                val symbolLabel = labelId[symbol]
                // Scratch ids have no slice in the static arrays, so only overlay callers are
                // followed for them.
                if (symbol < staticCount) {
                    val from = edgeOffsets[symbol]
                    val to = edgeOffsets[symbol + 1]
                    var cursor = from
                    while (cursor < to) {
                        val predId = edgeTargets[cursor]
                        if (hops[predId] == -1) {
                            hops[predId] = nextHops
                            pathTo[predId] = symbol
                            // A bridge slot sets its own label, while a plain slot passes on the
                            // label of the node it came from. For seed S reached by a bridge
                            // labelled L from A, and A called by B, both A and B report L.
                            labelId[predId] = edgeLabelIds[cursor].let { if (it >= 0) it else symbolLabel }
                            ring.addLast(predId)
                            reached.add(predId)
                        }
                        cursor++
                    }
                }
                // Overlay callers never carry a bridge label of their own, so they only inherit
                // one.
                overlayPredecessors[symbol]?.let { overlay ->
                    for (predId in overlay) {
                        if (hops[predId] == -1) {
                            hops[predId] = nextHops
                            pathTo[predId] = symbol
                            labelId[predId] = symbolLabel
                            ring.addLast(predId)
                            reached.add(predId)
                        }
                    }
                }
            }

            // Results are built in reached order, which is breadth-first order; seeds keep their
            // input order since they are never sorted.
            val seedSymbols = ArrayList<ImpactSymbol>(seedIds.size)
            val impacted = ArrayList<ImpactSymbol>((reached.size - seedIds.size).coerceAtLeast(0))
            val routes = ArrayList<ReachedEntry>()
            val frameworks = ArrayList<ReachedEntry>()
            val tests = ArrayList<ReachedEntry>()
            // Shared by entry points and boundary ends, so a boundary end matching an entry
            // point's kind, symbol and reason on the same node is reported once.
            val entrySeen = HashSet<String>()
            fun nameOf(id: Int): String =
                if (id < staticCount) names[id] else extraNames[id - staticCount]
            fun nodeOf(id: Int): FlowNode? =
                if (id < staticCount) (nodes[id] ?: nodesById[names[id]]) else nodesById[extraNames[id - staticCount]]
            fun qualifiedOf(node: FlowNode?): String? =
                if (node?.owner?.isNotBlank() == true) node.owner + "." + node.label else node?.label
            fun labelOf(id: Int): String? = if (id >= 0) labels[id] else null
            // Walks parent links back to a seed and reverses, so for S reaching A reaching B the
            // path is [S, A, B].
            fun pathTo(id: Int): List<String> {
                val path = ArrayList<String>()
                var cursor = id
                while (cursor != -1) {
                    path.add(nameOf(cursor))
                    cursor = pathTo[cursor]
                }
                path.reverse()
                return path
            }
            val reachedCount = reached.size
            for (i in 0 until reachedCount) {
                val id = reached.get(i)
                val hopCount = hops[id]
                val symbol = nameOf(id)
                val node = nodeOf(id)
                val label = node?.label ?: symbol
                val qualified = qualifiedOf(node) ?: symbol
                val file = node?.file ?: ""
                val line = node?.startLine ?: 0
                val viaBoundary = labelOf(labelId[id])
                if (hopCount == 0) {
                    seedSymbols.add(
                        ImpactSymbol(
                            symbol = symbol,
                            label = label,
                            qualified = qualified,
                            file = file,
                            line = line,
                            hops = 0,
                        ),
                    )
                } else {
                    impacted.add(
                        ImpactSymbol(
                            symbol = symbol,
                            label = label,
                            qualified = qualified,
                            file = file,
                            line = line,
                            hops = hopCount,
                            viaBoundary = viaBoundary,
                        ),
                    )
                }

                // Static entry-point metadata lives on graph nodes, never on overlay-only ids.
                if (id < staticCount) {
                    entryPointsByNode[id]?.let { points ->
                        val path = pathTo(id)
                        for (entry in points) {
                            // On one symbol, two entry points that differ only outside kind and
                            // reason collapse to one entry.
                            val key = "${entry.kind.id}|$symbol|${entry.why}"
                            if (!entrySeen.add(key)) continue
                            val reachedEntry = ReachedEntry(
                                symbol = symbol,
                                label = label,
                                qualified = qualified,
                                kind = entry.kind,
                                why = entry.why,
                                file = file,
                                line = line,
                                hops = hopCount,
                                path = path,
                                viaBoundary = viaBoundary,
                            )
                            // MAIN and LIBRARY entries are grouped with framework ones and
                            // returned as jobs.
                            when (entry.kind) {
                                EntryKind.ROUTE -> routes.add(reachedEntry)
                                EntryKind.FRAMEWORK, EntryKind.MAIN, EntryKind.LIBRARY -> frameworks.add(reachedEntry)
                                EntryKind.TEST -> tests.add(reachedEntry)
                            }
                        }
                    }
                    boundaryEndsByNode[id]?.let { ends ->
                        val path = pathTo(id)
                        for (end in ends) {
                            // Boundary ends are always reported as routes, with the boundary end's
                            // own file and line instead of the node's.
                            val key = "${EntryKind.ROUTE.id}|$symbol|handles ${end.key}"
                            if (!entrySeen.add(key)) continue
                            val reachedEntry = ReachedEntry(
                                symbol = symbol,
                                label = node?.label ?: end.key,
                                qualified = qualifiedOf(node) ?: end.key,
                                kind = EntryKind.ROUTE,
                                why = "handles ${end.key}",
                                file = end.file,
                                line = end.line,
                                hops = hopCount,
                                path = path,
                                viaBoundary = viaBoundary,
                            )
                            routes.add(reachedEntry)
                        }
                    }
                }
            }

            // Callers and entries are ordered nearest first, then by file, line and qualified name
            // as tie-breakers.
            impacted.sortWith(compareBy({ it.hops }, { it.file }, { it.line }, { it.qualified }))
            val entryOrder: Comparator<ReachedEntry> =
                compareBy({ it.hops }, { it.file }, { it.line }, { it.qualified })
            routes.sortWith(entryOrder)
            frameworks.sortWith(entryOrder)
            tests.sortWith(entryOrder)

            return ImpactResult(
                seeds = seedSymbols,
                callers = impacted,
                routes = routes,
                jobs = frameworks,
                tests = tests,
            )
        }
    }
}
