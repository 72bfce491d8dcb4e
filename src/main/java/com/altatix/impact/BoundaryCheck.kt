package com.altatix.impact

import diff.BoundaryResult
import kotlinx.coroutines.CoroutineScope

internal class BoundaryCheck(private val manager: ImpactManager) {
    /**
     * Any throwable from at(), cancellation included, becomes a null result instead of
     * propagating.
     */
    suspend operator fun invoke(scope: CoroutineScope): BoundaryResult? =
        runCatching { manager.boundaryManager.at() }.getOrNull()
}
