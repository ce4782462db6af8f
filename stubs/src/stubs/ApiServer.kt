/*
 * Stand-in for xfim's API server, which is not available here: a small working replacement that
 * serves the API contract (../shared/PROJECT.md) from stubs/data.json, paging and filtering for
 * real and really counting views, and serves the files in stubs/media that the data points at.
 * Start it alone with `mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ApiServer`;
 * the tests and the start command start it themselves.
 */
package stubs

import com.example.xfim.BuildConfig
import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ApiServer(private val dir: File = File("stubs"), port: Int = URI(BuildConfig.API_BASE_URL).port) {
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    /** The catalogue as read from data.json; tests may change it, such as the offered version. */
    @Suppress("UNCHECKED_CAST")
    val data = normalize(json.fromJson(File(dir, "data.json").readText())) as MutableMap<String, Any?>

    @Suppress("UNCHECKED_CAST")
    private val movies get() = data["movies"] as List<MutableMap<String, Any?>>

    /** Every path asked for, so a run can see which media the player fetched. */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/api") { exchange -> handle(exchange) { api(queryOf(exchange)) } }
        createContext("/media/") { exchange -> handle(exchange) { media(exchange.requestURI.path.removePrefix("/media/")) } }
    }

    private val origin = "http://localhost:$port"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    private fun handle(exchange: HttpExchange, answer: () -> Reply) {
        requests += exchange.requestURI.toString()
        val reply = try {
            answer()
        } catch (e: NumberFormatException) {
            jsonReply(mapOf("error" to "bad parameter"), 400)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun api(query: Map<String, String>): Reply {
        val action = query["action"]
        return when (action) {
            "home" -> page(action, movies, query)
            "featured" -> jsonReply(mapOf("action" to action, "items" to movies.filter { it["featured"] == true }.map(::withUrls)))
            "search" -> {
                val text = query["q"]?.lowercase()
                val genre = query["genre"]
                val year = query["year"]?.toLong()
                page(action, movies.filter { movie ->
                    (text == null || (movie["title"] as String).lowercase().contains(text)) &&
                        (genre == null || genre in (movie["genres"] as List<*>)) &&
                        (year == null || movie["release_year"] == year)
                }, query)
            }
            "movie" -> movieOf(query)?.let { jsonReply(withUrls(it)) } ?: jsonReply(mapOf("error" to "not found"), 404)
            "years" -> jsonReply(mapOf("action" to action, "items" to movies.mapNotNull { it["release_year"] }.distinct().sortedByDescending { it as Long }))
            "increment_view" -> movieOf(query)?.let { movie ->
                synchronized(this) { movie["views"] = (movie["views"] as Long) + 1 }
                jsonReply(mapOf("action" to action, "id" to movie["id"], "views" to movie["views"]))
            } ?: jsonReply(mapOf("error" to "not found"), 404)
            "channels" -> jsonReply(mapOf("action" to action, "items" to (data["channels"] as List<*>).map { withUrls(it as Map<*, *>) }))
            "update" -> jsonReply(withUrls(data["update"] as Map<*, *>) + ("action" to action))
            else -> jsonReply(mapOf("error" to "unknown action"), 400)
        }
    }

    /** One page of [items]: page counts from 1, limit is the page size, total counts them all. */
    private fun page(action: String, items: List<Map<String, Any?>>, query: Map<String, String>): Reply {
        val page = query["page"]?.toInt() ?: 1
        val limit = query["limit"]?.toInt() ?: 15
        val slice = items.drop(((page - 1) * limit).coerceAtLeast(0)).take(limit)
        return jsonReply(mapOf("action" to action, "page" to page, "limit" to limit, "total" to items.size, "items" to slice.map(::withUrls)))
    }

    private fun movieOf(query: Map<String, String>) = query["id"]?.toLong().let { id -> movies.firstOrNull { it["id"] == id } }

    private fun media(name: String): Reply {
        val file = File(dir, "media/$name")
        if (name.contains("..") || !file.isFile) return Reply(404, "text/plain", ByteArray(0))
        val type = when (file.extension) {
            "png" -> "image/png"
            "vtt" -> "text/vtt"
            "wav" -> "audio/wav"
            else -> "application/octet-stream"
        }
        return Reply(200, type, file.readBytes())
    }

    /** The data names its files by path; the app gets them as addresses on this server. */
    private fun withUrls(item: Map<*, *>): Map<String, Any?> =
        item.entries.associate { (key, value) ->
            key as String to if (key.endsWith("_url") && value is String && value.startsWith("/")) origin + value else value
        }

    private fun jsonReply(body: Any, status: Int = 200) = Reply(status, "application/json; charset=utf-8", json.toJson(body).toByteArray())

    private fun queryOf(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    companion object {
        /** JSON numbers arrive as doubles; whole ones become longs, and maps and lists mutable. */
        private fun normalize(value: Any?): Any? = when (value) {
            is Double -> if (value % 1.0 == 0.0) value.toLong() else value
            is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k as String to normalize(v) }
            is List<*> -> value.mapTo(ArrayList()) { normalize(it) }
            else -> value
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = args.firstOrNull()?.let { ApiServer(port = it.toInt()) } ?: ApiServer()
            server.start()
            println("xfim API stub on http://localhost:${server.server.address.port}/api")
        }
    }
}
