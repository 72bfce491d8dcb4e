/*
 * Names the ways a declaration can be entered from outside the code, and pairs a declaration id
 * with its kind and the reason it is an entry.
 */
package com.altatix.reachability

/** How a declaration is entered from outside the code: a route, a framework hook, a main, a library API or a test. */
enum class EntryKind(val id: String) {
    ROUTE("route"),
    FRAMEWORK("framework"),
    MAIN("main"),
    LIBRARY("library"),
    TEST("test"),
}

/** The declaration [id] is an entry point of [kind]; [why] says what enters it. */
data class EntryPoint(val id: String, val kind: EntryKind, val why: String)
