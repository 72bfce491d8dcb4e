/*
 * Picks the parser language for a source path by its extension, or, for a name without a dot, by a
 * shebang on the first line.
 */
package com.altatix.sourceparser

/** A source language the parser has a grammar for; [id] is what `Parser.parse` takes. */
enum class Language(val id: String, val code: Boolean, private val extensions: List<String>) {
    KOTLIN("kotlin", true, listOf("kt", "kts")),
    JAVA("java", true, listOf("java"));

    companion object {
        /**
         * The language of [path] by its extension; [text] is read only for a path without one, where a
         * `#!` line naming kotlin marks a Kotlin script.
         */
        fun detect(path: String, text: () -> String?): Language? {
            val name = path.substringAfterLast('/')
            // A name with a dot is decided by its extension alone and never calls text, so
            // "notes.txt" gives null because no entry lists "txt".
            if ('.' in name) return entries.firstOrNull { name.substringAfterLast('.') in it.extensions }
            val first = text()?.lineSequence()?.firstOrNull() ?: return null
            return KOTLIN.takeIf { first.startsWith("#!") && "kotlin" in first }
        }
    }
}
