/*
 * Picks a LAN IPv4 address for this device and builds an http base URL from it and a port, falling
 * back to 127.0.0.1.
 */
package com.veltetix.app.server

import java.net.Inet4Address
import java.net.NetworkInterface

/** 取本机局域网 IPv4 地址。 */
object NetworkUtils {

    /**
     * Uses interfaces that are up and not loopback, with wlan-named ones first, and skips 169.254
     * link-local addresses. Any exception yields null.
     */
    fun localIpv4(): String? = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            // wlan* 接口优先
            .sortedByDescending { it.name.startsWith("wlan") }
            .asSequence()
            .flatMap { iface -> iface.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .filterNot { it.isLoopbackAddress }
            .map { it.hostAddress }
            .firstOrNull { it != null && !it.startsWith("169.254") }
    }.getOrNull()

    /** 组装 http://<局域网IP>:<端口> 基址，取不到 IP 时用 127.0.0.1。 */
    fun httpBaseUrl(port: Int): String =
        "http://${localIpv4() ?: "127.0.0.1"}:$port"
}
