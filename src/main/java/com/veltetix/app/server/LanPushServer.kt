/*
 * Serves a small HTTP page for adding a video source over the local network. A GET on "/" returns
 * an HTML form. The form sends "name" and "api" as query parameters to "/push". That handler trims
 * both values and passes them to onSourcePushed only when api is not blank, then replies with a
 * confirmation page. Every other path gets a 404 that echoes the path.
 */
package com.veltetix.app.server

import fi.iki.elonen.NanoHTTPD
import java.util.HashMap

/** 手机/平板浏览器打开这个嵌入式配置页，把影视源接口地址直接推送到电视端。 */
class LanPushServer(
    port: Int = DEFAULT_PORT,
    private val onSourcePushed: (api: String, name: String) -> Unit = { _, _ -> }
) : NanoHTTPD(port) {

    // Routing compares the path exactly, and NanoHTTPD keeps the query string out of uri, so
    // "/push?api=..." still takes the "/push" branch.
    override fun serve(session: IHTTPSession): Response {
        return when {
            session.uri == "/" -> newFixedLengthResponse(Response.Status.OK, MIME_HTML, CONFIG_PAGE_HTML)

            session.uri == "/push" -> {
                val files = HashMap<String, String>()
                // A failure here is ignored, so the handler still reads whatever parameters
                // NanoHTTPD parsed, including the query string that the GET form sends.
                runCatching { session.parseBody(files) }
                val api = session.parameters["api"]?.firstOrNull()?.trim().orEmpty()
                val name = session.parameters["name"]?.firstOrNull()?.trim().orEmpty()
                // A blank name is still passed on as "".
                if (api.isNotBlank()) {
                    onSourcePushed(api, name)
                    newFixedLengthResponse(Response.Status.OK, MIME_HTML, "<html><body style='background:#0b0d10;color:#fff;font-family:sans-serif;padding:40px'><h2>推送成功</h2><p>已在电视端添加影视源。</p></body></html>")
                } else {
                    // A blank api returns 400 and never calls the callback.
                    newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "api is empty")
                }
            }

            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found: ${session.uri}")
        }
    }

    /** 端口被占用等启动失败时返回 false。 */
    fun startServer(): Boolean = runCatching { start(SOCKET_READ_TIMEOUT, false) }.isSuccess

    companion object {
        const val DEFAULT_PORT = 18080

        /**
         * The form uses method="get", so both fields arrive at /push as query parameters.
         */
        private const val CONFIG_PAGE_HTML = """<!doctype html>
<html>
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1">
  <title>星河TVbox 配源</title>
</head>
<body style="background:#0b0d10;color:#f5f6f8;font-family:sans-serif;padding:24px">
  <h2>星河TVbox 影视源配置</h2>
  <form action="/push" method="get">
    <p><input name="name" placeholder="源名称（可选）"
              style="width:100%;padding:12px;border-radius:8px;border:1px solid #333"></p>
    <p><input name="api" placeholder="接口地址，例如 http://xxx.com/api.php/provide/vod/"
              style="width:100%;padding:12px;border-radius:8px;border:1px solid #333"></p>
    <p><button type="submit"
               style="padding:12px 28px;border-radius:8px;border:0;background:#ff5252;color:#000;font-weight:700">
      推送到电视</button></p>
  </form>
</body>
</html>"""
    }
}
