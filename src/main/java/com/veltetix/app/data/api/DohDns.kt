/*
 * Resolves host names over DNS-over-HTTPS and falls back to the system resolver when that fails.
 * lookup sends local names and IP literals straight to the system resolver. The DoH resolver is
 * built lazily on first use, and getInstance shares one instance across callers.
 */
package com.veltetix.app.data.api

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * DNS-over-HTTPS 解析：绕开被污染的运营商 DNS；DoH 失败时回退系统解析。
 * 本机、局域网地址与 IP 字面量直接走系统解析。
 */
class DohDns private constructor() : Dns {

    /**
     * IPv6 records are not requested, so DoH answers carry only IPv4 addresses.
     */
    private val doh: Dns by lazy {
        DnsOverHttps.Builder()
            .client(OkHttpClient.Builder().build())
            .url(DOH_URL.toHttpUrl())
            .includeIPv6(false)
            .build()
    }

    override fun lookup(hostname: String): List<InetAddress> {
        if (isLocal(hostname)) return Dns.SYSTEM.lookup(hostname)
        return try {
            // An empty DoH answer is treated like a failure and retried on the system resolver.
            doh.lookup(hostname).ifEmpty { Dns.SYSTEM.lookup(hostname) }
        } catch (e: UnknownHostException) {
            Dns.SYSTEM.lookup(hostname)
        } catch (e: RuntimeException) {
            Dns.SYSTEM.lookup(hostname)
        }
    }

    private fun isLocal(host: String): Boolean {
        val h = host.lowercase()
        // A name with no dot, such as "nas", counts as local.
        if (h == "localhost" || h.endsWith(".local") || h.endsWith(".lan") || !h.contains('.')) return true
        // IP 字面量（含 IPv6）不需要解析
        return h.contains(':') || h.all { it.isDigit() || it == '.' }
    }

    companion object {
        private const val DOH_URL = "https://dns.alidns.com/dns-query"

        @Volatile
        private var instance: DohDns? = null

        fun getInstance(): DohDns = instance ?: synchronized(this) {
            instance ?: DohDns().also { instance = it }
        }
    }
}
