/*
 * Turns a map of file texts into declarations and call sites and links them into a caller graph by
 * name. build parses each known file with Parser and lets a Scanner walk the syntax tree,
 * declaring a symbol for each declaration node and recording each call found inside one. The index
 * then groups declarations by id, file and name and links each call to every declaration of the
 * called name. Linking uses the simple name only, so overloads and same-named members of different
 * classes all receive the call.
 */
package app.diff

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowGraph
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SymbolResponse
import com.altatix.sourceparser.Language

/** A declaration with the annotations written on it, as source text, and its first line of code. */
class Declaration(val symbol: SymbolResponse, val annotations: List<String>, val signature: String) {
    /** The name after its owner's, such as "OrderService.place". */
    val qualified: String get() = qualify(symbol.owner, symbol.name)

    /**
     * The first line of code becomes the node's signature; the other fields come from the symbol
     * as they stand.
     */
    fun toFlowNode(): FlowNode = with(symbol) { FlowNode(id, name, owner, language, file, startLine, endLine, signature, kind) }
}

/** A call inside the declaration [caller] to [name]; [argument] is its first argument when that is a string literal. */
class Call(val caller: String, val name: String, val argument: String?, val file: String, val line: Int)

/**
 * The declarations and calls of a set of files as they stand at one revision. A call links its
 * caller to each declaration of the called name, a constructor call to its class and its constructors.
 * A companion object's members are owned by its class, as `Owner.name`.
 */
class RevisionIndex private constructor(val declarations: List<Declaration>, val calls: List<Call>) {
    /**
     * Ids are unique within one build because Scanner numbers repeated names per file, so
     * associateBy loses nothing.
     */
    private val byId = declarations.associateBy { it.symbol.id }
    private val byFile = declarations.groupBy { it.symbol.file }
    /**
     * A call to a name nobody declares makes no edge, and repeated caller-callee pairs collapse
     * into one. Example: two calls from a to place, with place declared in two classes, give two
     * edges.
     */
    private val edges: List<FlowEdge> = run {
        val byName = declarations.groupBy { it.symbol.name }
        calls.flatMap { call -> byName[call.name].orEmpty().map { FlowEdge(call.caller, it.symbol.id) } }.distinct()
    }
    /**
     * Callers of each id, keyed by the edge's target.
     */
    private val callers = edges.groupBy { it.to }

    fun lookup(id: String): SymbolResponse? = byId[id]?.symbol
    fun symbols(path: String): List<SymbolResponse> = byFile[path].orEmpty().map { it.symbol }
    fun node(id: String): FlowNode? = byId[id]?.toFlowNode()
    fun graph(): FlowGraph = FlowGraph(declarations.map { it.toFlowNode() }, edges)

    /** The calls into [id]; when [transitive], the calls into those callers too, on up. */
    fun incomingEdges(id: String, transitive: Boolean): List<FlowEdge> {
        // Direct callers only; duplicates are already gone.
        if (!transitive) return callers[id].orEmpty()
        // A breadth-first walk up the callers. seen holds each id once it is queued, so a cycle
        // ends the walk, but every edge into a reached id is reported. Example: with a calling b,
        // b calling c and c calling a, starting from c gives b→c, a→b, c→a and then stops.
        val seen = hashSetOf(id)
        val queue = ArrayDeque(listOf(id))
        val found = ArrayList<FlowEdge>()
        while (queue.isNotEmpty()) for (edge in callers[queue.removeFirst()].orEmpty()) {
            found += edge
            if (seen.add(edge.from)) queue += edge.from
        }
        return found
    }

    companion object {
        /**
         * Maps tree-sitter node kinds from both grammars to symbol kinds; enums and records count
         * as classes, and a companion object as an object.
         */
        private val DECLARATION_KINDS = mapOf(
            "class_declaration" to "class", "enum_declaration" to "class", "record_declaration" to "class",
            "interface_declaration" to "interface", "object_declaration" to "object", "companion_object" to "object",
            "function_declaration" to "function", "method_declaration" to "function",
            "secondary_constructor" to "constructor", "constructor_declaration" to "constructor",
        )
        /**
         * Kinds whose qualified name becomes the owner of the members they hold.
         */
        private val CLASS_KINDS = setOf("class", "interface", "object")

        /** Indexes each file of [sources] (path to text) that [Language.detect] knows; a file that fails to parse is left out. */
        fun build(sources: Map<String, String>): RevisionIndex {
            val declarations = ArrayList<Declaration>()
            val calls = ArrayList<Call>()
            for ((path, text) in sources) {
                // Language.detect gets the text through a lambda, and a file it rejects is
                // skipped.
                val language = Language.detect(path) { text } ?: continue
                // A parse failure, such as an unknown language id, skips the file instead of
                // failing the build.
                val parsed = runCatching { Parser.parse(language.id, text) }.getOrNull() ?: continue
                // The walk starts at the top level, with no enclosing declaration and an empty
                // owner.
                Scanner(path, language, parsed.sourceBytes(), declarations, calls).visit(parsed.root(), null, "")
            }
            return RevisionIndex(declarations, calls)
        }
    }

    /**
     * Walks one file's tree and appends to the lists shared by the whole build; its repeat counts
     * belong to this file alone.
     */
    private class Scanner(
        val path: String,
        val language: Language,
        val bytes: ByteArray,
        val declarations: MutableList<Declaration>,
        val calls: MutableList<Call>,
    ) {
        /**
         * Declarations seen so far per qualified name in this file, so repeats get #2, #3 ids.
         */
        private val seen = HashMap<String, Int>()

        fun visit(node: SyntaxNode, enclosing: Declaration?, owner: String) {
            // A declaration node is never also a call. Calls are recorded only inside a
            // declaration, so calls at the top level are dropped.
            val declaration = DECLARATION_KINDS[node.kindName()]?.let { declare(node, it, owner) }
            if (declaration == null && enclosing != null) {
                callName(node)?.let { calls += Call(enclosing.symbol.id, it, firstStringArgument(node), path, node.spanStart()) }
            }
            // Members of a class, interface or object are owned by its qualified name. A companion
            // object passes its own owner on, so its members read Owner.name. Functions pass the
            // owner unchanged, so a function local to a method is named as a member of the class.
            val inner = declaration?.takeIf { it.symbol.kind in CLASS_KINDS && node.kindName() != "companion_object" }?.qualified ?: owner
            // Children get the nearest declaration as their enclosing one, so each call is
            // credited to the innermost declaration around it.
            for (child in node.children()) visit(child, declaration ?: enclosing, inner)
        }

        private fun declare(node: SyntaxNode, type: String, owner: String): Declaration {
            val kids = node.children()
            val kind = when {
                // A class_declaration with an interface child is an interface.
                type == "class" && kids.any { it.kindName() == "interface" } -> "interface"
                // A function with an owner is a method; at the top level it stays a function.
                type == "function" && owner.isNotEmpty() -> "method"
                else -> type
            }
            val name = when {
                // Constructors take the simple name of their class.
                kind == "constructor" -> owner.substringAfterLast('.')
                else -> {
                    val nameKind = if (kind in CLASS_KINDS) "type_identifier" else "simple_identifier"
                    // Kotlin names types with type_identifier and functions with
                    // simple_identifier, and Java uses identifier; a node with none, such as a
                    // companion object without a name, is called Companion.
                    kids.firstOrNull { it.kindName() == nameKind || it.kindName() == "identifier" }?.let(::text) ?: "Companion"
                }
            }
            val qualified = qualify(owner, name)
            // The first declaration of a name keeps the plain id and later ones are numbered.
            // Example: two overloads of Orders.place in a/B.kt get a/B.kt#Orders.place and
            // a/B.kt#Orders.place#2.
            val count = seen.merge(qualified, 1, Int::plus)!!
            val id = "$path#$qualified" + if (count > 1) "#$count" else ""
            // Annotations are the annotation children of modifiers nodes, kept as their source
            // text with arguments.
            val annotations = kids.filter { it.kindName() == "modifiers" }.flatMap { it.children() }
                .filter { it.kindName().endsWith("annotation") }.map(::text)
            // The signature is the first non-blank trimmed line not starting with @, so
            // annotations on their own lines are skipped; it is empty when there is no such line.
            val signature = text(node).lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() && !it.startsWith("@") }.orEmpty()
            val symbol = SymbolResponse(id, name, owner, language.id, path, node.spanStart(), node.spanEnd(), kind)
            return Declaration(symbol, annotations, signature).also { declarations += it }
        }

        /** The called name of a call or a constructor call, else null. */
        private fun callName(node: SyntaxNode): String? {
            val kids = node.children()
            // A bare Kotlin callee gives its name, and a navigation callee such as a.b.place gives
            // the identifier in its last child. In Kotlin a constructor call is a plain call of
            // the class name. A Java method_invocation gives its last identifier, the method name
            // after any receiver. A creation expression gives the simple type name, so new
            // java.util.ArrayList<String>() gives ArrayList.
            return when (node.kindName()) {
                "call_expression" -> kids.firstOrNull()?.let { callee ->
                    when (callee.kindName()) {
                        "simple_identifier" -> text(callee)
                        "navigation_expression" -> callee.children().lastOrNull()?.children()?.lastOrNull()
                            ?.takeIf { it.kindName() == "simple_identifier" }?.let(::text)
                        else -> null
                    }
                }
                "method_invocation" -> kids.lastOrNull { it.kindName() == "identifier" }?.let(::text)
                "object_creation_expression" -> kids.firstOrNull { it.kindName().endsWith("type_identifier") || it.kindName() == "generic_type" }
                    ?.let { text(it).substringBefore('<').substringAfterLast('.') }
                else -> null
            }
        }

        private fun firstStringArgument(node: SyntaxNode): String? {
            // Java keeps arguments in argument_list, and Kotlin keeps them in value_arguments
            // inside call_suffix.
            var arguments = node.children().lastOrNull { it.kindName() == "argument_list" || it.kindName() == "call_suffix" } ?: return null
            if (arguments.kindName() == "call_suffix") arguments = arguments.children().firstOrNull { it.kindName() == "value_arguments" } ?: return null
            // Child 0 is the opening parenthesis, so index 1 is the first argument, or the closing
            // parenthesis when there are no arguments, which is not a string literal.
            val first = arguments.children().getOrNull(1) ?: return null
            // A Kotlin value_argument counts only when the literal is its sole child, so named
            // arguments drop out.
            val literal = if (first.kindName() == "value_argument") first.children().singleOrNull() else first
            // Gives the literal's source text with its quotes removed, leaving escapes and
            // templates as written.
            return literal?.takeIf { it.kindName() == "string_literal" }?.let { text(it).removeSurrounding("\"") }
        }

        /**
         * Slices the file's UTF-8 bytes by the node's byte offsets.
         */
        private fun text(node: SyntaxNode) = String(bytes, node.textStart(), node.textEnd() - node.textStart(), Charsets.UTF_8)
    }
}

/**
 * Joins with a dot unless the owner is empty, as it is at the top level.
 */
private fun qualify(owner: String, name: String) = if (owner.isEmpty()) name else "$owner.$name"
