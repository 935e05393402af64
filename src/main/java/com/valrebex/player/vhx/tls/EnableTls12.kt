/*
 * On Android before API 22, this swaps an OkHttp builder's socket factory for one that switches
 * every SSL socket to TLS 1.2, and it puts a TLS 1.2-only spec at the head of the connection
 * specs. onPreApi22 builds a TLS 1.2 context from the platform's default X509 trust manager and
 * wraps that context's factory in Tls12SocketFactory. It then hands the factory and trust manager
 * to the builder. Each createSocket override delegates and then passes the new socket through
 * tls12. On API 22 and above the builder comes back unchanged.
 */
package com.valrebex.player.vhx.tls

import android.os.Build
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

/** TLS 1.2 for an OkHttp client on Android before 5.1 (API 22), where the platform has it but doesn't enable it by default. */
object EnableTls12 {

    fun onPreApi22(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // LOLLIPOP_MR1 is API 22, so this branch runs only on API 21 and below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Passing a null KeyStore loads the platform's default trusted certificates; first()
            // throws if the factory yields no X509TrustManager.
            val trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }.trustManagers.filterIsInstance<X509TrustManager>().first()
            // Null key managers mean no client certificate is offered; a null SecureRandom takes
            // the default source.
            val context = SSLContext.getInstance("TLSv1.2").apply { init(null, arrayOf(trustManager), null) }
            builder.sslSocketFactory(Tls12SocketFactory(context.socketFactory), trustManager)
            // CLEARTEXT keeps plain http URLs working.
            builder.connectionSpecs(listOf(
                ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build(),
                ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
        }
        return builder
    }

    /** Turns TLS 1.2 on for every socket the platform's factory makes. */
    private class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {
        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites
        /**
         * This overload layers TLS over an already open socket, such as a tunnel through a proxy.
         */
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean) = tls12(delegate.createSocket(s, host, port, autoClose))
        override fun createSocket(host: String, port: Int) = tls12(delegate.createSocket(host, port))
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int) = tls12(delegate.createSocket(host, port, localHost, localPort))
        override fun createSocket(host: InetAddress, port: Int) = tls12(delegate.createSocket(host, port))
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int) = tls12(delegate.createSocket(address, port, localAddress, localPort))

        /**
         * Sockets that are not SSLSocket pass through untouched; setting enabledProtocols replaces
         * the whole list, so TLS 1.0 and 1.1 end up off on these sockets.
         */
        private fun tls12(socket: Socket): Socket = socket.apply { (this as? SSLSocket)?.enabledProtocols = arrayOf("TLSv1.2") }
    }
}
