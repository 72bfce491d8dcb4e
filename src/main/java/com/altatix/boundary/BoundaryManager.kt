/*
 * Matches HTTP calls in the indexed code to route handlers by method and path. snapshot takes the
 * current index and gets the routes from the handlers' mapping annotations. It then links each
 * call whose name is an HTTP verb and whose first argument is a string URL to every route whose
 * method and segments match. The reachability index also calls annotationName and routes directly.
 */
package com.altatix.boundary

import app.diff.RevisionIndex
import app.diff.SymbolIndex

/**
 * Finds the HTTP boundaries of the indexed code: each Spring-style route handler, and each HTTP
 * request whose string-literal URL hits one of those routes.
 */
class BoundaryManager(private val index: SymbolIndex) {
    /** Null while no folder is open. */
    fun snapshot(): BoundaryResult? {
        if (index.root() == null) return null
        val revision = index.state().index
        val routes = routes(revision)
        val links = revision.calls.flatMap { call ->
            val method = HTTP_CALL.matchEntire(call.name)?.groupValues?.get(1)?.uppercase() ?: return@flatMap emptyList()
            // Calls without a string-literal first argument are skipped.
            val segments = segments(pathOf(call.argument ?: return@flatMap emptyList()))
            // One call can link to several routes, such as a GET route and an ANY route with the
            // same path.
            routes.filter { route -> hits(method, segments, route.key) }
                .map { BoundaryLink(BoundaryEnd(call.caller, "$method ${pathOf(call.argument)}", call.file, call.line), it, BoundaryKind.HTTP) }
        }
        return BoundaryResult(routes, links)
    }

    companion object {
        private val MAPPINGS = mapOf(
            "GetMapping" to "GET", "PostMapping" to "POST", "PutMapping" to "PUT",
            "DeleteMapping" to "DELETE", "PatchMapping" to "PATCH", "RequestMapping" to "ANY",
        )
        /**
         * Takes the name after @, past an optional Kotlin use-site target such as field:, keeping
         * dots for annotationName to strip.
         */
        private val ANNOTATION_NAME = Regex("^@(?:\\w+:)?([\\w.]+)")
        private val ANNOTATION_PATH = Regex("[(,]\\s*(?:(?:value|path)\\s*=\\s*)?(?:\\[|\\{|arrayOf\\()?\\s*\"([^\"]*)\"")
        private val REQUEST_METHOD = Regex("RequestMethod\\.(\\w+)")
        private val HTTP_CALL = Regex("(get|post|put|delete|patch)(For\\w+)?")

        /** The simple name of an annotation as written, such as "PostMapping" for `@PostMapping("/x")`. */
        fun annotationName(annotation: String): String =
            ANNOTATION_NAME.find(annotation)?.groupValues?.get(1)?.substringAfterLast('.').orEmpty()

        /**
         * A route end for each function with a mapping annotation: its method and its path after the
         * enclosing class's @RequestMapping path. @RequestMapping needs a path, and without a
         * RequestMethod it takes any method.
         */
        fun routes(index: RevisionIndex): List<BoundaryEnd> = index.declarations.mapNotNull { declaration ->
            val symbol = declaration.symbol
            if (symbol.kind != "method" && symbol.kind != "function") return@mapNotNull null
            // Only a function's first mapping annotation counts.
            val mapping = declaration.annotations.firstOrNull { annotationName(it) in MAPPINGS } ?: return@mapNotNull null
            val name = annotationName(mapping)
            val path = ANNOTATION_PATH.find(mapping)?.groupValues?.get(1)
            if (name == "RequestMapping" && path == null) return@mapNotNull null
            // RequestMapping takes its first RequestMethod, else ANY. Example:
            // @RequestMapping(path = "/x", method = [RequestMethod.POST]) gives POST.
            val method = if (name == "RequestMapping") REQUEST_METHOD.find(mapping)?.groupValues?.get(1) ?: "ANY" else MAPPINGS.getValue(name)
            // The owning class is found by file and qualified name, and its own RequestMapping
            // path, if any, becomes the prefix.
            val owner = index.declarations.firstOrNull { it.symbol.file == symbol.file && it.qualified == symbol.owner }
            val prefix = owner?.annotations?.firstOrNull { annotationName(it) == "RequestMapping" }
                ?.let { ANNOTATION_PATH.find(it)?.groupValues?.get(1) }.orEmpty()
            // Splitting into segments normalizes the slashes. Example: prefix /api/ and path
            // /orders/{id} under PostMapping give POST /api/orders/{id}. A GetMapping with no path
            // and no prefix gives GET /.
            BoundaryEnd(symbol.id, "$method /" + segments("$prefix/${path.orEmpty()}").joinToString("/"), symbol.file, symbol.startLine)
        }

        /** The path of a URL, scheme and host dropped, query and fragment too. */
        fun pathOf(url: String): String {
            val path = if ("://" in url) "/" + url.substringAfter("://").substringAfter('/', "") else url
            return path.substringBefore('?').substringBefore('#')
        }

        /**
         * Empty parts are dropped, so leading, trailing and doubled slashes don't count.
         */
        private fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

        /** A request hits a route of its method (or of any) whose segments match, a `{param}` matching any one. */
        private fun hits(method: String, segments: List<String>, key: String): Boolean {
            val routeMethod = key.substringBefore(' ')
            val route = segments(key.substringAfter(' '))
            // Example: GET /api/orders/7 hits GET /api/orders/{id} but not GET /api/orders, whose
            // segment count differs.
            return (routeMethod == method || routeMethod == "ANY") && route.size == segments.size &&
                route.indices.all { route[it] == segments[it] || (route[it].startsWith("{") && route[it].endsWith("}")) }
        }
    }
}
