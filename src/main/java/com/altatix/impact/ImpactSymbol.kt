/*
 * A located symbol with a hop count and an optional boundary, which defaults to null.
 */
package com.altatix.impact

data class ImpactSymbol(val symbol: String, val label: String, val qualified: String, val file: String, val line: Int, val hops: Int, val viaBoundary: String? = null)
