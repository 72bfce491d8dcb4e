/*
 * Diffs every key, language and old/new source triple concurrently on the Default dispatcher, one
 * LanguagePair each.
 */
package com.altatix.impact

import app.diff.HunkClassifier
import com.altatix.sourceparser.Language
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class AllPairs(
    private val triples: ArrayList<Triple<String, Language, Pair<String, String>>>,
    private val manager: ImpactManager,
) {
    /**
     * Results follow triple order; if any diff throws, awaitAll throws that exception.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<String, HunkClassifier?>> =
        triples.map { (key, language, pair) ->
            scope.async(Dispatchers.Default) {
                LanguagePair(key, manager, language, pair).invoke(this)
            }
        }.awaitAll()
}
