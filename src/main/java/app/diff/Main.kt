/*
 * Command-line entry that indexes one folder, builds the impact tool over it and runs it once on
 * the given JSON arguments. It prints the report, a blank line, the summary and the footer to
 * standard output. A wrong argument count exits with status 2. A tool error prints its message and
 * hint to standard error and exits with status 1.
 */
package app.diff

import com.altatix.boundary.BoundaryManager
import com.altatix.impact.ImpactManager
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.json.JsonMapper

/** Runs `impact_of` once on a folder: `<folder> '<the tool's arguments as one JSON object>'`. */
fun main(args: Array<String>) {
    if (args.size != 2) {
        System.err.println("usage: java -jar impact-of.jar <folder> '{\"symbol\": \"Owner.name\"}' | '{\"base\": \"HEAD~1\", \"head\": \"HEAD\"}'")
        exitProcess(2)
    }
    // The folder is made absolute and normalized before indexing, so relative paths and dot
    // segments don't reach the index.
    val index = SymbolIndex(Path.of(args[0]).toAbsolutePath().normalize())
    val manager = impactManager(index)
    manager.register(CacheRegistry())
    val tool = ImpactTool(index, manager)
    try {
        // runBlocking holds the main thread until the suspending tool returns; the second argument
        // is parsed as one JSON tree. Only ToolError is caught here.
        val result = runBlocking { tool.execute(JsonMapper.shared().readTree(args[1])) }
        println(result.report)
        println()
        println(result.summary)
        println(result.footer)
    } catch (error: Tool.ToolError) {
        System.err.println("${error.message}\n${error.hint}")
        exitProcess(1)
    }
}

/** The impact manager over [index], with the entry points and HTTP boundaries found in it. */
fun impactManager(index: SymbolIndex): ImpactManager =
    ImpactManager(index, ReachabilityIndex(index), BoundaryManager(index), CoroutineScope(SupervisorJob() + Dispatchers.Default))
