/*
 * Builds the entry points of the current symbol index on each call. These are functions and
 * methods named main, those annotated @Test or with one of the listed framework hooks, and every
 * route handler that BoundaryManager.routes finds. A declaration appears once per reason it
 * matches.
 */
package app.diff

import com.altatix.boundary.BoundaryManager
import com.altatix.reachability.EntryKind
import com.altatix.reachability.EntryPoint

/** The entry points among the indexed declarations: mains, tests, route handlers and framework hooks. */
class ReachabilityIndex(private val index: SymbolIndex) {
    class Snapshot(val entryPoints: List<EntryPoint>)

    /** Null while no folder is open. */
    fun snapshot(): Snapshot? {
        if (index.root() == null) return null
        val revision = index.state().index
        val entries = ArrayList<EntryPoint>()
        for (declaration in revision.declarations) {
            val symbol = declaration.symbol
            if (symbol.kind != "function" && symbol.kind != "method") continue
            if (symbol.name == "main") entries += EntryPoint(symbol.id, EntryKind.MAIN, "main entry point")
            // Annotations are compared by simple name, so @org.junit.Test and @Test both match.
            for (annotation in declaration.annotations.map(BoundaryManager::annotationName)) {
                when (annotation) {
                    "Test" -> entries += EntryPoint(symbol.id, EntryKind.TEST, "@Test")
                    in FRAMEWORK_HOOKS -> entries += EntryPoint(symbol.id, EntryKind.FRAMEWORK, "@$annotation")
                }
            }
        }
        /**
         * routes always fills symbolId with the handler's id, so every route end names a
         * declaration.
         */
        BoundaryManager.routes(revision).mapTo(entries) { EntryPoint(it.symbolId!!, EntryKind.ROUTE, "handles ${it.key}") }
        return Snapshot(entries)
    }

    private companion object {
        val FRAMEWORK_HOOKS = setOf("Scheduled", "EventListener", "PostConstruct")
    }
}
