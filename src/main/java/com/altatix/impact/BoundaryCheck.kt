package com.altatix.impact

import com.altatix.boundary.BoundaryResult
import kotlinx.coroutines.CoroutineScope

internal class BoundaryCheck(private val manager: ImpactManager) {
    /**
     * Any throwable from snapshot(), cancellation included, becomes a null result instead of
     * propagating.
     */
    suspend operator fun invoke(scope: CoroutineScope): BoundaryResult? =
        runCatching { manager.boundaries.snapshot() }.getOrNull()
}
