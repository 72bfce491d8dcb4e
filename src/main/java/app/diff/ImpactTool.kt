/*
 * Reports what a change reaches: given one symbol or a Git revision range, it calls the
 * ImpactManager and renders the callers, routes, jobs and tests it reaches as a text report with a
 * one-line count summary. execute picks the mode from the arguments: a symbol is first resolved to
 * an index id through resolveSymbolId, while a range goes straight to rangeImpact and also gets a
 * per-file AST classification. Both modes share formatImpactReport, and every listing is capped at
 * 30 entries.
 */
package app.diff

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.SymbolResponse
import com.altatix.impact.ImpactManager
import com.altatix.impact.ImpactResult
import com.altatix.impact.ImpactSymbol
import com.altatix.impact.RangeImpact
import com.altatix.impact.ReachedEntry
import com.altatix.impact.diff.HunkClassification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** Agent tool reporting what a symbol or a Git range change reaches: callers, routes, entry points and tests. */
class ImpactTool(
  private val index: SymbolIndex,
  private val impactManager: ImpactManager,
) : Tool() {
  override val name: String = "impact_of"
  override val title: String = "Tracing change impact"
  override val description: String =
    "What a change reaches: traces backwards from a symbol or a Git range (`base`..`head`) across resolved calls and cross-boundary links (HTTP requests → routes) to every reached caller, route, " +
      "job/framework entry point, and test. For a Git range, also runs semantic AST diffing to tell apart pure moves, identifier renames, formatting-only edits, and real behavior changes. Give `symbol` " +
      "for one declaration, or `base` (with optional `head`, defaulting to `WORKTREE`) for a Git range."

  /**
   * No property is marked required, so any mix of arguments reaches execute, which enforces that
   * `symbol` or `base` is present.
   */
  override val schema: JsonObjectSchema = JsonObjectSchema.builder()
    .addStringProperty("symbol", "A function or class: its symbol_id when the question's context gave one, else `path/File.kt:42` (a line inside it) or `Owner.name`.")
    .addStringProperty("base", "Base Git revision for a range impact check (e.g. `main`, `HEAD~1`, or a commit sha).")
    .addStringProperty("head", "Head Git revision for a range (defaults to `WORKTREE`, the uncommitted working tree).")
    .build()

  override suspend fun execute(input: JsonNode): ToolResult {
    // Absent, JSON null and blank arguments all count as missing.
    val symbol = input.get("symbol")?.takeUnless { it.isNull }?.asString()?.trim()?.ifBlank { null }
    val base = input.get("base")?.takeUnless { it.isNull }?.asString()?.trim()?.ifBlank { null }
    // Only head gets a default; a `head` given without `base` still ends at the final error below.
    val head = input.get("head")?.takeUnless { it.isNull }?.asString()?.trim()?.ifBlank { null } ?: GitRepository.WORKTREE
    // When both `symbol` and `base` are given, symbol mode wins and the range arguments are
    // ignored.
    if (symbol != null) {
      val id = resolveSymbolId(symbol) ?: throw toolError(
        "No declaration \"$symbol\" is in the index.",
        "find it with find_symbol, then pass its symbol_id.",
      )
      val result = impactManager.impactOfSymbol(id) ?: throw toolError(
        "No folder is indexed yet or \"$symbol\" has no graph node.",
        "open a folder and wait for its index.",
      )
      // Uses the first seed's qualified name for the title, falling back to the caller's raw text
      // when the result has no seeds.
      val qualified = result.seeds.firstOrNull()?.qualified ?: symbol
      return toolResult(
        report = formatImpactReport("Impact of $qualified", result),
        summary = "$qualified: ${summarizeCounts(result)}",
        footer = "read any reached caller, route, or test with read_code to verify the impact.",
      )
    }
    if (base != null) {
      val impact = impactManager.rangeImpact(base, head) ?: throw toolError(
        "Could not compute impact for $base..$head (no open Git folder or unknown revision).",
        "check branch or commit names with git_log.",
      )
      return toolResult(
        report = formatRangeReport(impact),
        summary = "$base..$head: ${summarizeCounts(impact.impact)}",
        footer = "inspect changed routes, jobs, or untested callers with read_code.",
      )
    }
    throw toolError("Give `symbol` or `base`.", "call impact_of with a symbol or a Git base revision.")
  }

  /** Accepts a symbol_id verbatim, else prefers a search hit matching by id or name, then the first hit. */
  private suspend fun resolveSymbolId(symbol: String): String? {
    // An exact index id is used unchanged, with no search.
    if (index.lookup(symbol) != null) return symbol
    val hits = index.search(symbol, 5)
    // For input such as `Owner.name`, up to five hits are fetched; an exact id or name match wins,
    // else the first hit is taken, so a loose query can resolve to a neighbouring declaration.
    // Null results only when the lookup misses and the search returns nothing.
    return hits.firstOrNull { it.id == symbol || it.name == symbol }?.id ?: hits.firstOrNull()?.id
  }

  /**
   * Counts use the full list sizes, so they can exceed the 30 entries each report section shows.
   */
  private fun summarizeCounts(result: ImpactResult): String =
    "${result.routes.size} routes, ${result.jobs.size} jobs/entries, ${result.tests.size} tests, ${result.callers.size} callers"

  private fun formatRangeReport(impact: RangeImpact): String = buildString {
    appendLine(
      formatImpactReport(
        "Impact of ${impact.base}..${impact.head} (${impact.changedFiles.size} changed files)",
        impact.impact,
      ),
    )
    if (impact.fileDiffs.isNotEmpty()) {
      appendLine()
      appendLine("Semantic AST classification by file:")
      // Only the first 30 entries in the map's iteration order are listed, each by its
      // defaultResult.
      impact.fileDiffs.entries.take(30).forEach { (file, classified) ->
        val result = classified.defaultResult
        // The parenthesised label is added only when it is non-blank.
        val label = if (result.label.isNotBlank()) " (${result.label})" else ""
        appendLine("- $file: ${result.kind.id}$label")
      }
      if (impact.fileDiffs.size > 30) {
        appendLine("(${impact.fileDiffs.size - 30} more files omitted; ask for one file's diff directly.)")
      }
    }
  }.trimEnd()

  private fun formatImpactReport(title: String, result: ImpactResult): String = buildString {
    appendLine("$title — ${summarizeCounts(result)}.")
    appendReachedSection("Routes reached", result.routes)
    appendReachedSection("Jobs / mains / entry points reached", result.jobs)
    appendReachedSection("Tests reached", result.tests)
    if (result.callers.isNotEmpty()) {
      appendLine("Callers (${result.callers.size}):")
      result.callers.take(30).forEach { caller ->
        val boundary = caller.viaBoundary?.let { " via $it" }.orEmpty()
        // Only exactly one hop reads "hop"; zero or several read "hops".
        appendLine("- ${caller.qualified} (${caller.file}:${caller.line}, ${caller.hops} ${if (caller.hops == 1) "hop" else "hops"}$boundary)")
      }
      if (result.callers.size > 30) {
        // With 45 callers, 30 are listed and this prints "(15 more callers omitted; …)".
        appendLine("(${result.callers.size - 30} more callers omitted; call impact_of on a closer caller to narrow the graph.)")
      }
    }
  }.trimEnd()

  private fun StringBuilder.appendReachedSection(label: String, entries: List<ReachedEntry>) {
    // An empty list writes nothing, not even its heading.
    if (entries.isEmpty()) return
    appendLine("$label (${entries.size}):")
    entries.take(30).forEach { entry ->
      val boundary = entry.viaBoundary?.let { " via $it" }.orEmpty()
      appendLine("- ${entry.qualified} (${entry.file}:${entry.line}) — ${entry.why}, ${entry.hops} ${if (entry.hops == 1) "hop" else "hops"}$boundary")
    }
    // The label is lowercased into the note, so 35 tests give "(5 more tests reached omitted.)".
    if (entries.size > 30) appendLine("(${entries.size - 30} more ${label.lowercase()} omitted.)")
  }
}
