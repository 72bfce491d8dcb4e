package com.altatix.impact

import diff.SymbolResponse
import kotlinx.coroutines.CoroutineScope

internal class SymbolCheck(private val manager: ImpactManager) {
    /**
     * Any throwable from load(), cancellation included, yields null rather than propagating.
     */
    suspend operator fun invoke(scope: CoroutineScope): SymbolResponse? =
        runCatching { manager.symbolLoader.load() }.getOrNull()
}
