package stubs.cms

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 本机替身 MacCMS 接口（开发 / 测试用，只监听 127.0.0.1）：
 *  - `/api.php/provide/vod/`：按查询参数（ac / t / wd / ids / pg）从 catalog.json 现算 MacCMS JSON；
 *  - 其它路径：原样返回 files/ 下的文件（媒体、version.json、APK、多源配置 JSON）。
 * catalog.json 与 files/ 下 JSON 里的 `{base}` 在应答时替换成本服务的地址，所以任意端口下地址都可用。
 */
class CmsStubServer(
    port: Int = 0,
    private val root: File = File("stubs/cms-server"),
) : NanoHTTPD("127.0.0.1", port) {

    companion object {
        const val API_PATH = "/api.php/provide/vod/"

        /** 每页条数：12 部影片在"推荐"（t=0）下分 3 页。 */
        const val PAGE_SIZE = 5
    }

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val seen = CopyOnWriteArrayList<String>()

    /** 收到的请求（路径 + 原始查询串），按到达顺序。 */
    val requests: List<String> get() = seen.toList()

    /** 实际监听的端口（构造时传 0 则由系统分配）。 */
    val port: Int get() = listeningPort

    fun baseUrl(): String = "http://127.0.0.1:$port"

    override fun serve(session: IHTTPSession): Response {
        // NanoHTTPD keeps the previous query on a reused connection: a request without parameters has none
        val query = session.queryParameterString.takeIf { session.parameters.isNotEmpty() }
        seen += if (query.isNullOrEmpty()) session.uri else "${session.uri}?$query"
        // 经 Host 头回写地址，模拟器经 10.0.2.2 访问时播放地址同样可达
        val base = session.headers["host"]?.let { "http://$it" } ?: baseUrl()
        return if (session.uri.trimEnd('/') == API_PATH.trimEnd('/')) {
            val params = session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
            val json = gson.toJson(answer(params)).replace("{base}", base)
            newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", json)
        } else {
            serveFile(session.uri, base)
        }
    }

    /** 按 MacCMS 的 ac / t / wd / ids / pg 计算应答。 */
    private fun answer(params: Map<String, String>): JsonObject {
        // The catalog is read from catalog.json on every request, so edits to that file show at
        // once, whereas MacCMS serves these rows from its database.
        val catalog = JsonParser.parseString(File(root, "catalog.json").readText()).asJsonObject
        val classes = catalog.getAsJsonArray("class")
        val t = params["t"].orEmpty().ifBlank { "0" }
        val wd = params["wd"].orEmpty().trim()
        val ids = params["ids"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // Only t, wd and ids narrow the list here; the h parameter, which MacCMS accepts to limit
        // results to recently updated entries, is ignored.
        val matched = catalog.getAsJsonArray("list").map { it.asJsonObject }.filter { vod ->
            (t == "0" || vod.get("type_id").asString == t) &&
                (wd.isEmpty() || vod.get("vod_name").asString.contains(wd)) &&
                (ids.isEmpty() || vod.get("vod_id").asString in ids)
        }
        val pageCount = maxOf(1, (matched.size + PAGE_SIZE - 1) / PAGE_SIZE)
        val page = params["pg"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // 超出末页时 list 为空，和真实 MacCMS 一样
        val rows = matched.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
        val isClassList = params["ac"] == "list"
        val list = JsonArray()
        rows.forEach { vod -> list.add(if (isClassList) brief(vod, classes) else full(vod, classes)) }

        return JsonObject().apply {
            addProperty("code", 1)
            addProperty("msg", "数据列表")
            // 真实接口里数字、字符串混用
            addProperty("page", page)
            addProperty("pagecount", pageCount)
            addProperty("limit", PAGE_SIZE.toString())
            addProperty("total", matched.size)
            add("list", list)
            if (isClassList) add("class", classes)
        }
    }

    /** ac=list 的精简条目（不带播放地址）。 */
    private fun brief(vod: JsonObject, classes: JsonArray) = JsonObject().apply {
        listOf("vod_id", "vod_name", "type_id", "vod_remarks", "vod_play_from").forEach { key ->
            vod.get(key)?.let { add(key, it) }
        }
        addProperty("type_name", typeName(vod, classes))
    }

    /** ac=videolist / detail 的完整条目。 */
    private fun full(vod: JsonObject, classes: JsonArray) = vod.deepCopy().apply {
        addProperty("type_name", typeName(vod, classes))
    }

    private fun typeName(vod: JsonObject, classes: JsonArray): String =
        classes.map { it.asJsonObject }
            .firstOrNull { it.get("type_id").asString == vod.get("type_id").asString }
            ?.get("type_name")?.asString.orEmpty()

    private fun serveFile(uri: String, base: String): Response {
        val filesDir = File(root, "files").canonicalFile
        val file = File(filesDir, uri.trimStart('/')).canonicalFile
        if (!file.isFile || !file.path.startsWith(filesDir.path + File.separator)) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
        }
        // JSON files (version file, multi-source config) may name this server as `{base}` too
        if (file.name.endsWith(".json")) {
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", file.readText().replace("{base}", base))
        }
        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.name), file.inputStream(), file.length())
    }
}

/** 单独运行：`main [端口]`（默认 8899），一直运行到进程被结束。 */
fun main(args: Array<String>) {
    val server = CmsStubServer(args.firstOrNull()?.toIntOrNull() ?: 8899)
    server.start()
    println("CMS stand-in: ${server.baseUrl()}")
    println("添加影视源: ${server.baseUrl()}${CmsStubServer.API_PATH}")
    Thread.currentThread().join()
}
