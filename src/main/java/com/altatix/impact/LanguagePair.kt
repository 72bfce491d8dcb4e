package com.altatix.impact

import diff.FileDiff
import com.altatix.sourceparser.Language
import kotlinx.coroutines.CoroutineScope

internal class LanguagePair(
    private val key: String,
    private val manager: ImpactManager,
    private val language: Language,
    private val pair: Pair<String, String>,
) {
    /**
     * Tags the diff with key so results stay matched after parallel runs; null diffs pass through.
     */
    suspend operator fun invoke(scope: CoroutineScope): Pair<String, FileDiff?> =
        key to manager.diffEngine.compare(language = language, oldPath = pair.first, newPath = pair.second)
}
