/*
 * Base class of agent tools. Subclasses supply the model-facing name, title, description and
 * argument schema, and execute runs on the parsed JSON arguments. Failures meant for the model go
 * out as ToolError, which carries a hint beside its message, and results are built through
 * toolResult.
 */
package app.diff

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** An agent tool: its name and description for the model, the schema of its arguments, and its run. */
abstract class Tool {
    abstract val name: String
    abstract val title: String
    abstract val description: String
    abstract val schema: JsonObjectSchema

    /** Runs the tool on the model's arguments; a failure the model can act on is thrown as a [ToolError]. */
    abstract suspend fun execute(input: JsonNode): ToolResult

    protected fun toolError(message: String, hint: String): ToolError = ToolError(message, hint)

    protected fun toolResult(report: String, summary: String, footer: String): ToolResult = ToolResult(report, summary, footer)

    /** A failure to tell the model, with a [hint] of what to do instead. */
    class ToolError(message: String, val hint: String) : RuntimeException(message)
}
