/*
 * Tests impact analysis from end to end: sample Kotlin and Java files are written to a temporary
 * folder, a SymbolIndex is built over them, and ImpactTool runs with JSON arguments to produce the
 * report text checked here. Other tests reach below the tool: they call the index search, the
 * BoundaryManager that finds HTTP routes and the client calls that hit them, and
 * ImpactGraphBuilder on a graph built by hand.
 */
package app.diff

import com.altatix.boundary.BoundaryEnd
import com.altatix.boundary.BoundaryKind
import com.altatix.boundary.BoundaryLink
import com.altatix.boundary.BoundaryManager
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.reachability.EntryKind
import com.altatix.reachability.EntryPoint
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.json.JsonMapper

class ImpactToolTest {
    @TempDir
    lateinit var folder: Path

    /**
     * Each text is trimmed of its indent and given a final newline, and its parent folders are
     * created first.
     */
    private fun write(files: Map<String, String>) = files.forEach { (path, text) ->
        folder.resolve(path).also { it.parent.createDirectories() }.writeText(text.trimIndent() + "\n")
    }

    /**
     * The shop has this call chain: load is called by place, and place by two controller routes, a
     * scheduled job, main and a test. A Java client then reaches one of the routes over HTTP.
     */
    private fun shop() = write(
        mapOf(
            "src/shop/OrderRepository.kt" to """
                package shop

                class OrderRepository {
                    fun load(id: String): String {
                        return "order-" + id
                    }
                }
            """,
            "src/shop/OrderService.kt" to """
                package shop

                class OrderService(private val repository: OrderRepository) {
                    fun place(id: String): String {
                        return repository.load(id)
                    }
                }
            """,
            "src/shop/OrderController.kt" to """
                package shop

                @RequestMapping("/api")
                class OrderController(private val service: OrderService) {
                    @PostMapping("/orders/{id}")
                    fun create(id: String) = service.place(id)

                    @RequestMapping(value = "/orders", method = RequestMethod.GET)
                    fun list() = service.place("all")
                }
            """,
            "src/shop/Jobs.kt" to """
                package shop

                class Jobs(private val service: OrderService) {
                    @Scheduled(fixedRate = 1000)
                    fun sweep() = service.place("old")
                }

                fun main() {
                    OrderService(OrderRepository()).place("1")
                }
            """,
            "src/test/OrderServiceTest.kt" to """
                class OrderServiceTest {
                    @Test
                    fun places() {
                        OrderService(OrderRepository()).place("7")
                    }
                }
            """,
            "src/client/ShopClient.java" to """
                public class ShopClient {
                    String order() {
                        return rest.postForObject("http://shop/api/orders/42?now=1", null, String.class);
                    }
                    String miss() {
                        return rest.getForObject("http://shop/api/orders/42", String.class) + rest.post("/api/orders/42/items");
                    }
                }
            """,
        ),
    )

    /**
     * A new index is built on every call, so files written after an earlier run are indexed too.
     */
    private fun run(arguments: String): String {
        val index = SymbolIndex(folder)
        val result = runBlocking { ImpactTool(index, impactManager(index)).execute(JsonMapper.shared().readTree(arguments)) }
        return result.report + "\n" + result.summary
    }

    @Test
    fun `impact_of a symbol reaches callers, routes, jobs and tests, across HTTP`() {
        shop()
        val report = run("""{"symbol": "OrderRepository.load"}""")
        // Seven callers: place, create, list, sweep, main, places and order. create and list are
        // the two routes, sweep and main the jobs and entries, and places the one test.
        assertTrue(report.startsWith("Impact of OrderRepository.load — 2 routes, 2 jobs/entries, 1 tests, 7 callers."), report)
        for (line in listOf(
            "- OrderService.place (src/shop/OrderService.kt:4, 1 hop)",
            "- OrderController.create (src/shop/OrderController.kt:5) — handles POST /api/orders/{id}, 2 hops",
            "- OrderController.list (src/shop/OrderController.kt:8) — handles GET /api/orders, 2 hops",
            "- Jobs.sweep (src/shop/Jobs.kt:4) — @Scheduled, 2 hops",
            "- main (src/shop/Jobs.kt:8) — main entry point, 2 hops",
            "- OrderServiceTest.places (src/test/OrderServiceTest.kt:2) — @Test, 2 hops",
            "- ShopClient.order (src/client/ShopClient.java:2, 3 hops via http POST /api/orders/{id})",
        )) assertTrue(line in report, "$line\n$report")
        assertTrue("ShopClient.miss" !in report, report)
        assertTrue(run("""{"symbol": "src/shop/OrderService.kt:5"}""").startsWith("Impact of OrderService.place — "))
    }

    @Test
    fun `symbol or base must be given, symbol wins, and an unknown symbol fails`() {
        shop()
        // A blank symbol and a null base both count as not given.
        for (arguments in listOf("{}", """{"symbol": "  ", "base": null}""")) {
            val error = assertThrows(Tool.ToolError::class.java) { run(arguments) }
            assertEquals("Give `symbol` or `base`.", error.message)
        }
        val unknown = assertThrows(Tool.ToolError::class.java) { run("""{"symbol": "NoSuchThing"}""") }
        assertEquals("No declaration \"NoSuchThing\" is in the index.", unknown.message)
        assertEquals("find it with find_symbol, then pass its symbol_id.", unknown.hint)
        // When a symbol is given, an unknown base is ignored and does not cause an error.
        assertTrue(run("""{"symbol": "OrderService.place", "base": "no-such-ref"}""").startsWith("Impact of OrderService.place"))
    }

    @Test
    fun `a report lists 30 entries of a section and counts the rest`() {
        // One target has 35 callers, each one hop away.
        write(mapOf("Many.kt" to "fun target() {}\n" + (1..35).joinToString("\n") { "fun caller$it() = target()" }))
        val report = run("""{"symbol": "target"}""")
        assertTrue(report.startsWith("Impact of target — 0 routes, 0 jobs/entries, 0 tests, 35 callers."), report)
        assertEquals(30, report.lines().count { it.startsWith("- caller") })
        // Only the first 30 callers are printed, and the other 5 are counted in one closing line.
        assertTrue("(5 more callers omitted; call impact_of on a closer caller to narrow the graph.)" in report)
    }

    @Test
    fun `search finds a symbol by id, by a line in its file, by Owner name and by name`() {
        shop()
        val index = SymbolIndex(folder)
        fun first(query: String) = index.search(query, 5).firstOrNull()?.id
        assertEquals("src/shop/OrderService.kt#OrderService.place", first("src/shop/OrderService.kt#OrderService.place"))
        assertEquals("src/shop/OrderService.kt#OrderService.place", first("OrderService.kt:5"))
        assertEquals("src/shop/OrderService.kt#OrderService", first("src/shop/OrderService.kt:3"))
        assertEquals("src/shop/OrderService.kt#OrderService.place", first("OrderService.place"))
        assertEquals("src/shop/Jobs.kt#Jobs.sweep", first("sweep"))
        // "Service.place" does not match, because the owner must be named in full.
        assertEquals(emptyList<Any>(), index.search("Service.place", 5))

        write(
            mapOf(
                "src/Box.java" to "public class Box {\n    public Box(int size) {\n    }\n}",
                "src/Shelf.java" to "public class Shelf {\n    Box make() { return new Box(3); }\n    int count() { return make().hashCode(); }\n}",
                "src/Crate.kt" to "class Crate(val n: Int) {\n    constructor() : this(1)\n    companion object Maker {\n        fun of() = 1\n    }\n}\nfun build() = Crate()",
            ),
        )
        for (query in listOf("Box", "src/Box.java:2")) {
            val report = run("""{"symbol": "$query"}""")
            for (line in listOf("- Shelf.make (src/Shelf.java:2, 1 hop)", "- Shelf.count (src/Shelf.java:3, 2 hops)")) assertTrue(line in report, report)
        }
        // build reaches Crate through the secondary constructor called by Crate().
        assertTrue("- build (src/Crate.kt:7, 1 hop)" in run("""{"symbol": "Crate"}"""))
        // A function in the companion named Maker is found under Crate.of, without the companion's
        // name.
        assertEquals("src/Crate.kt#Crate.of", first("Crate.of"))
    }

    @Test
    fun `routes join the class path, and a request hits the route of its method and path`() {
        shop()
        val boundaries = BoundaryManager(SymbolIndex(folder)).snapshot()!!
        // The class-level "/api" is put before each method path, the method attribute of
        // @RequestMapping gives GET, and the routes come in the order they are declared.
        assertEquals(
            listOf("POST /api/orders/{id}", "GET /api/orders"),
            boundaries.ends.map { it.key },
        )
        // Only order makes a link, because miss's two requests have no route to hit.
        assertEquals(
            listOf("src/client/ShopClient.java#ShopClient.order" to "POST /api/orders/{id}"),
            boundaries.links.map { it.from.symbolId to it.to.key },
        )
        // pathOf keeps only the path, dropping scheme, host, port, query and fragment.
        assertEquals("/api/orders/42", BoundaryManager.pathOf("https://shop:8080/api/orders/42?x=1#top"))
    }

    @Test
    fun `the impact graph counts hops, carries a bridge label up and folds a route into one entry`() {
        // Each node covers a single line, and its id doubles as its label.
        fun node(id: String, line: Int) = FlowNode(id, id, "", "kotlin", "A.kt", line, line, "", "function")
        val nodes = listOf(node("repo", 1), node("service", 2), node("handler", 3), node("client", 4), node("app", 5), node("other", 6))
        val route = BoundaryEnd("handler", "POST /orders", "A.kt", 3)
        val graph = ImpactGraphBuilder.build(
            nodes.associateBy { it.id },
            listOf(FlowEdge("service", "repo"), FlowEdge("handler", "service"), FlowEdge("app", "client"), FlowEdge("other", "repo")),
            listOf(BoundaryLink(BoundaryEnd("client", "POST /orders", "A.kt", 4), route, BoundaryKind.HTTP)),
            listOf(route),
            listOf(EntryPoint("handler", EntryKind.ROUTE, "handles POST /orders"), EntryPoint("app", EntryKind.MAIN, "main entry point")),
        )
        // Walking up from repo: service and other are one hop away and handler two. client joins
        // at three through the HTTP link to handler's route, and app calls client at four.
        val result = graph.analyze(listOf("repo"))
        assertEquals(listOf("repo"), result.seeds.map { it.symbol })
        assertEquals(
            listOf("service" to 1, "other" to 1, "handler" to 2, "client" to 3, "app" to 4),
            result.callers.map { it.symbol to it.hops },
        )
        // The boundary label is set on client, where the link is crossed, and is carried up to
        // app, which calls client.
        assertEquals(listOf(null, null, null, "http POST /orders", "http POST /orders"), result.callers.map { it.viaBoundary })
        assertEquals(listOf("handles POST /orders"), result.routes.map { it.why })
        // The route entry keeps the path from the seed up to the handler.
        assertEquals(listOf("repo", "service", "handler"), result.routes.single().path)
        // The MAIN entry point goes into jobs, not routes.
        assertEquals(listOf("app"), result.jobs.map { it.symbol })
    }
}
