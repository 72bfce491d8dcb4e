/*
 * Runs one semantic diff of old and new source in one language and tags the result with its key.
 */
package com.altatix.impact

import app.diff.HunkClassifier
import com.altatix.sourceparser.Language
import kotlinx.coroutines.CoroutineScope

internal class LanguagePair(
    private val key: String,
    private val manager: ImpactManager,
    private val language: Language,
    private val pair: Pair<String, String>,
) {
    /**
     * The pair's first value is the old source and its second the new.
     */
    suspend operator fun invoke(scope: CoroutineScope): Pair<String, HunkClassifier?> =
        key to manager.semanticDiff.diffSources(language = language, oldSource = pair.first, newSource = pair.second)
}
