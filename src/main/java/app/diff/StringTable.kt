package app.diff

/**
 * Interns node kind names to dense ints so kind comparison and (re)labelling are
 * int ops and the name-kind classification is a table lookup.
 */
class StringTable {
    private val indexOf = HashMap<String, Int>(64)
    private var strings = arrayOfNulls<String>(64)
    private var named = BooleanArray(64)
    @JvmField
    var size = 0

    fun intern(s: String): Int {
        indexOf[s]?.let { return it }
        // Ids are dense from 0 in first-seen order, so they can index the parallel arrays
        // directly.
        val id = size++
        if (id == strings.size) {
            // Capacity starts at 64 and doubles, so `n` is never 0.
            val n = id shl 1
            strings = strings.copyOf(n)
            named = named.copyOf(n)
        }
        strings[id] = s
        named[id] = isNameKind(s)
        indexOf[s] = id
        return id
    }

    /**
     * A NAME kind: an identifier, name, variable name, constant or label; never
     * a kind containing literal, string, number or comment.
     */
    fun isNamedSymbol(id: Int) = named[id]

    companion object {
        /**
         * Exclusions win: "property_identifier" is a name kind, but "string_identifier" is not.
         */
        fun isNameKind(s: String): Boolean =
            !s.contains("literal") && !s.contains("string") &&
                !s.contains("number") && !s.contains("comment") &&
                (s.contains("identifier") || s == "name" || s == "variable_name" ||
                    s == "constant" || s == "label")
    }
}
