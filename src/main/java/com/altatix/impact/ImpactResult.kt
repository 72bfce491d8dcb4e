package com.altatix.impact

data class ImpactResult(
    val seeds: List<ImpactSymbol>,
    val callers: List<ImpactSymbol>,
    val routes: List<ReachedEntry>,
    val jobs: List<ReachedEntry>,
    val tests: List<ReachedEntry>,
) {
    /**
     * Computed once at construction and left out of equals. Example: 2 seeds, 1 route with 45 text
     * chars and 2 path entries gives 360+320+170=850.
     */
    val weight: Long = run {
        val symbols = (seeds.size + callers.size) * 180L
        val entries = (routes.size + jobs.size + tests.size) * 320L
        val text = allEntries().sumOf { (it.why.length + it.file.length + it.qualified.length) * 2L + it.path.size * 40L }
        symbols + entries + text
    }

    fun allEntries(): List<ReachedEntry> = routes + jobs + tests

    companion object {
        /**
         * Weight is 0.
         */
        val EMPTY: ImpactResult = ImpactResult(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
    }
}
