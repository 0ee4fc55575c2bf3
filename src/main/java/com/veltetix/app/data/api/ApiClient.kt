package com.veltetix.app.data.api

import android.annotation.SuppressLint
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit/OkHttp 客户端工厂。
 * - 信任所有 SSL 证书。
 * - 可自定义 User-Agent。
 */
object ApiClient {

    private const val TIMEOUT_SECONDS = 15L

    @SuppressLint("TrustAllX509TrustManager")
    val trustAllManager: X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    private val trustAllSslContext: SSLContext = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(trustAllManager), SecureRandom())
    }

    /**
     * 共享 OkHttp 实例：所有 Retrofit 应当共用这一个 client，
     * 这样 ConnectionPool / Cache / 线程池都不会被反复创建。
     */
    val okHttpClient: OkHttpClient by lazy { buildClient() }

    /**
     * 构造一个新的 OkHttpClient（仅在确实需要独立配置时使用）。
     *
     * 安全说明：忽略全部 SSL 校验（证书与主机名），只对 App 主动发起的 HTTP 请求生效。
     */
    @SuppressLint("TrustAllX509TrustManager")
    fun buildClient(userAgent: String = DEFAULT_UA): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(TIMEOUT_SECONDS * 2, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .sslSocketFactory(trustAllSslContext.socketFactory, trustAllManager)
            .hostnameVerifier { _, _ -> true }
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
