/*
 * Data types for HTTP boundaries: the ends a route handler serves or a request asks for, the links
 * from a request to a route, and the result holding both.
 */
package com.altatix.boundary

/** One end of a boundary crossing: the declaration [symbolId] at [file]:[line], and the [key] it serves or asks for, such as "POST /api/orders/{id}". */
data class BoundaryEnd(val symbolId: String?, val key: String, val file: String, val line: Int)

/** What a boundary crossing goes through. */
enum class BoundaryKind(val id: String) {
    HTTP("http"),
}

/** A crossing from the declaration at [from] into the implementation at [to]. */
data class BoundaryLink(val from: BoundaryEnd, val to: BoundaryEnd, val kind: BoundaryKind)

/** The boundary ends the code implements and the links that reach them. */
class BoundaryResult(val ends: List<BoundaryEnd>, val links: List<BoundaryLink>)
