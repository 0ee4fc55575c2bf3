/*
 * Runs a small HTTP server on the local network that serves a four-form page, takes the submitted
 * fields and passes them to the app through Callbacks. Each request goes through serve, which
 * picks a handler by exact path. The handler reads the merged parameters with readParams, trims
 * the required field and rejects it if blank. Otherwise it calls the matching callback and returns
 * an escaped result page. Call startServer before any requests are served, and stopServer to shut
 * it down.
 */
package com.veltetix.app.server

import fi.iki.elonen.NanoHTTPD
import java.net.URLDecoder

/**
 * 轻量局域网 HTTP 配置服务。
 *
 * 手机与 TV 处于同一局域网，手机浏览器访问
 * `http://<TV-IP>:8989/` 出现极简输入页，提交后电视端收到并执行。
 *
 * 提供两类能力：
 *  - 推送：苹果CMS 接口地址 / TVBox 多源配置 JSON 地址
 *  - 控制：远程搜索关键词 / 直链播放地址
 *
 * 事件通过回调交给应用层处理（导入源、搜索、播放）。
 */
class LanConfigServer(
    port: Int = DEFAULT_PORT,
    private val callbacks: Callbacks
) : NanoHTTPD(port) {

    companion object {
        const val DEFAULT_PORT = 8989
        /**
         * The input names in these forms (name, api, url, keyword) must match the keys the
         * handlers read from readParams; renaming one without the other makes that field always
         * arrive blank.
         */
        private const val CONFIG_HTML = """<!doctype html>
<html lang="zh-CN">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
  <title>爱慕杰TVbox 手机助手</title>
  <style>
    :root { color-scheme: dark; }
    * { box-sizing: border-box; }
    body { margin:0; background:#07080a; color:#f5f6f8;
           font-family:-apple-system,BlinkMacSystemFont,"Segoe UI",Roboto,sans-serif; }
    .wrap { max-width:520px; margin:0 auto; padding:20px 16px 48px; }
    h1 { font-size:20px; margin:12px 0 4px; }
    .sub { color:#9ba1ac; font-size:13px; margin-bottom:20px; }
    .card { background:#14161a; border:1px solid rgba(255,255,255,.08);
            border-radius:16px; padding:16px; margin-bottom:14px; }
    .card h2 { font-size:15px; margin:0 0 4px; color:#00e5ff; }
    .card p { font-size:12px; color:#9ba1ac; margin:0 0 12px; line-height:1.5; }
    input { width:100%; padding:13px 14px; border-radius:10px; border:1px solid #2a2e36;
            background:#0d0f12; color:#f5f6f8; font-size:15px; margin-bottom:10px; outline:none; }
    input:focus { border-color:#00e5ff; }
    button { width:100%; padding:14px; border:0; border-radius:10px;
             background:#00e5ff; color:#07080a; font-size:15px; font-weight:700; }
    button:active { opacity:.8; }
    .tip { font-size:11px; color:#5c616b; margin-top:14px; text-align:center; }
  </style>
</head>
<body>
  <div class="wrap">
    <h1>爱慕杰TVbox 手机助手</h1>
    <div class="sub">把内容推送到客厅电视</div>

    <form class="card" method="post" action="/push_source">
      <h2>① 推送影视源</h2>
      <p>填写苹果 CMS 接口地址，例如 https://xxx.com/api.php/provide/vod/</p>
      <input name="name" placeholder="源名称（可不填）">
      <input name="api" placeholder="https://.../api.php/provide/vod/" required>
      <button type="submit">推送到电视</button>
    </form>

    <form class="card" method="post" action="/push_config">
      <h2>② 导入多源配置</h2>
      <p>粘贴 TVBox / FongMi 的 JSON 配置地址，电视端会自动拉取并导入所有站点</p>
      <input name="url" placeholder="https://.../config.json" required>
      <button type="submit">导入配置</button>
    </form>

    <form class="card" method="post" action="/search">
      <h2>③ 远程搜索</h2>
      <p>在手机上打字，电视端自动跳到搜索页</p>
      <input name="keyword" placeholder="想看的电影 / 剧集" required>
      <button type="submit">在电视上搜索</button>
    </form>

    <form class="card" method="post" action="/play">
      <h2>④ 直链播放</h2>
      <p>粘贴 m3u8 / mp4 直链，电视端立刻全屏播放</p>
      <input name="url" placeholder="https://.../index.m3u8" required>
      <button type="submit">在电视上播放</button>
    </form>

    <div class="tip">爱慕杰TVbox · 局域网配源</div>
  </div>
</body>
</html>"""
    }

    /** 触发事件回调 */
    interface Callbacks {
        /**
         * name may be an empty string because the form marks it optional; api, configUrl, keyword
         * and url are already trimmed and never blank when these are called.
         */
        fun onPushSource(name: String, api: String)
        fun onPushConfig(configUrl: String)
        fun onSearch(keyword: String)
        fun onPlay(url: String)
    }

    /**
     * Routing matches only the path and ignores the HTTP method, so a GET with query parameters
     * such as /search?keyword=x reaches the same handler as the form POST.
     */
    override fun serve(session: IHTTPSession): Response {
        return try {
            // With no URI there is nothing to route, so the request gets the same 404 as an
            // unknown path.
            val uri = session.uri ?: return newFixedLengthResponse(
                Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found"
            )
            when (uri) {
                "/" -> htmlPage(CONFIG_HTML)
                "/favicon.ico" -> newFixedLengthResponse(Response.Status.NO_CONTENT, MIME_PLAINTEXT, "")
                "/push_source" -> handlePushSource(session)
                "/push_config" -> handlePushConfig(session)
                "/search" -> handleSearch(session)
                "/play" -> handlePlay(session)
                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
            }
        } catch (t: Throwable) {
            // Any Throwable, including one thrown inside a callback, becomes a 500 whose body
            // carries the exception message instead of dropping the connection.
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_PLAINTEXT,
                "Server error: ${t.message}"
            )
        }
    }

    private fun handlePushSource(session: IHTTPSession): Response {
        val post = readParams(session)
        val name = (post["name"] ?: "").trim()
        val api = (post["api"] ?: "").trim()
        if (api.isBlank()) return resultPage(false, "接口地址不能为空")
        // The callback runs on the thread serving this request, before the response is built, so a
        // slow callback delays the result page.
        callbacks.onPushSource(name, api)
        return resultPage(true, "已推送到电视：${name.ifBlank { api }}")
    }

    private fun handlePushConfig(session: IHTTPSession): Response {
        val post = readParams(session)
        val url = (post["url"] ?: "").trim()
        if (url.isBlank()) return resultPage(false, "配置地址不能为空")
        callbacks.onPushConfig(url)
        return resultPage(true, "正在拉取多源配置，请回电视查看")
    }

    private fun handleSearch(session: IHTTPSession): Response {
        val post = readParams(session)
        val keyword = (post["keyword"] ?: "").trim()
        if (keyword.isBlank()) return resultPage(false, "搜索关键词不能为空")
        callbacks.onSearch(keyword)
        return resultPage(true, "已在电视上搜索：$keyword")
    }

    private fun handlePlay(session: IHTTPSession): Response {
        val post = readParams(session)
        val url = (post["url"] ?: "").trim()
        if (url.isBlank()) return resultPage(false, "播放地址不能为空")
        callbacks.onPlay(url)
        return resultPage(true, "已在电视上开始播放")
    }

    /** 合并 GET 与 POST 表单参数 */
    private fun readParams(session: IHTTPSession): Map<String, String> {
        val merged = HashMap<String, String>()
        // The raw body is parsed by hand only for POST; a failure in parseBody is swallowed and
        // leaves the body empty.
        if (session.method == Method.POST) {
            val files = HashMap<String, String>()
            runCatching { session.parseBody(files) }
            val body = files["postData"] ?: ""
            if (body.isNotBlank()) {
                body.split("&").forEach { part ->
                    val idx = part.indexOf('=')
                    // Requiring idx > 0 skips pairs with no '=' and pairs with an empty key. With
                    // "a=1&b" only a is kept, and "=x" is dropped.
                    if (idx > 0) {
                        val k = decode(part.substring(0, idx))
                        val v = decode(part.substring(idx + 1))
                        merged[k] = v
                    }
                }
            }
        }
        // These values are written after the body pairs, so a key present in both takes this
        // value. Only the first value of a repeated key is kept.
        session.parameters.forEach { (k, vals) ->
            vals.firstOrNull()?.let { merged[k] = it }
        }
        return merged
    }

    private fun decode(raw: String): String {
        // URLDecoder turns '+' into a space and %XX into UTF-8 bytes. If an escape such as "%zz"
        // is malformed, the undecoded text is returned instead of failing the request.
        return runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
    }

    private fun htmlPage(html: String): Response =
        newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html)

    private fun resultPage(success: Boolean, message: String): Response {
        // Cyan marks success and red marks failure; the same color is reused for the icon and the
        // back button.
        val color = if (success) "#00E5FF" else "#FF5252"
        // 消息中可能含用户输入，转义后再嵌入页面
        val safeMessage = message
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
        return htmlPage(
            """
            <!doctype html>
            <html><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <title>爱慕杰TVbox</title></head>
            <body style="margin:0;background:#07080a;color:#f5f6f8;font-family:-apple-system,system-ui,sans-serif;
                         display:flex;align-items:center;justify-content:center;min-height:100vh">
              <div style="text-align:center;padding:32px">
                <div style="font-size:44px;color:$color;margin-bottom:12px">${if (success) "✓" else "!"}</div>
                <h2 style="margin:0 0 8px">${if (success) "操作成功" else "操作失败"}</h2>
                <p style="color:#9ba1ac;margin:0 0 28px">$safeMessage</p>
                <a href="/" style="display:inline-block;padding:12px 28px;border-radius:24px;
                   background:$color;color:#07080a;font-weight:700;text-decoration:none">返回</a>
              </div>
            </body></html>
        """.trimIndent()
        )
    }

    /** 启动服务；端口被占用等启动失败时返回 false */
    fun startServer(): Boolean = runCatching { start(SOCKET_READ_TIMEOUT, false) }.isSuccess

    /** 停止服务 */
    fun stopServer() {
        // Errors while stopping are ignored, so calling this on a server that never started does
        // not throw.
        runCatching { stop() }
    }
}
