/*
 * Builds the HTTP stack for the API layer: one shared OkHttp client, created lazily, plus Retrofit
 * services bound to a base URL. Every client made by buildClient trusts the platform's default CA
 * set, checks host names with OkHttp's verifier, resolves names through DohDns, and stamps each
 * request with a User-Agent and a JSON-friendly Accept header.
 */
package com.veltetix.app.data.api

import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit/OkHttp 客户端工厂。
 * - 按系统信任的证书校验 SSL 证书与主机名。
 * - 可自定义 User-Agent。
 */
object ApiClient {

    private const val TIMEOUT_SECONDS = 15L

    /** 系统默认的证书信任管理器（系统信任的 CA）。 */
    val systemTrustManager: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            // A null KeyStore makes the factory load the platform's default trusted CAs; first()
            // throws if no X509 manager is returned.
            init(null as KeyStore?)
            trustManagers.filterIsInstance<X509TrustManager>().first()
        }

    private val systemSslContext: SSLContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(systemTrustManager), SecureRandom())
    }

    /**
     * 共享 OkHttp 实例：所有 Retrofit 应当共用这一个 client，
     * 这样 ConnectionPool / Cache / 线程池都不会被反复创建。
     */
    val okHttpClient: OkHttpClient by lazy { buildClient() }

    /**
     * 构造一个新的 OkHttpClient（仅在确实需要独立配置时使用）。
     *
     * 安全说明：证书按系统信任的 CA 校验，主机名须与证书相符。
     */
    fun buildClient(userAgent: String = DEFAULT_UA): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(TIMEOUT_SECONDS * 2, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .sslSocketFactory(systemSslContext.socketFactory, systemTrustManager)
            .hostnameVerifier(OkHostnameVerifier)
            .dns(DohDns.getInstance())
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("User-Agent", userAgent.ifBlank { DEFAULT_UA })
                    .header("Accept", "application/json, text/plain, */*")
                    .build()
                chain.proceed(request)
            }
            .addInterceptor(
                HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                }
            )
            .build()
    }

    /**
     * 根据 baseUrl 创建 Retrofit 服务。
     * @param baseUrl 末尾缺少 / 时会自动补全。
     * @param client  共用 OkHttp 实例；不传默认走单例。
     */
    fun <T> createService(
        baseUrl: String,
        serviceClass: Class<T>,
        client: OkHttpClient = okHttpClient
    ): T {
        // Each call builds a new Retrofit instance; by default only the OkHttp client is shared.
        val safeBase = normalizeBaseUrl(baseUrl)
        val retrofit = Retrofit.Builder()
            .baseUrl(safeBase)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(serviceClass)
    }

    internal fun normalizeBaseUrl(url: String): String {
        val trimmed = url.trim()
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }

    /** 默认 UA。 */
    const val DEFAULT_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
}
