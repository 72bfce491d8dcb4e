package com.altatix.client.response

/** A call from the declaration [from] to the declaration [to], both symbol ids. */
data class FlowEdge(val from: String, val to: String)

/** The call graph of an index: a node per declaration and the calls between them. */
data class FlowGraph(val nodes: List<FlowNode>, val edges: List<FlowEdge>)
