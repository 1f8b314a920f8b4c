// Stand-in for the courier server (the web app's host, the courier WebSocket and the version JSON),
// for the tests and the start: okhttp's MockWebServer over TLS on port 443 of this machine, where
// stubs/hosts points the app's host names. The JVM's trust store is set to its own certificate.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object CourierServer {

    const val VERSION_PATH = "/courier/android-version.json"

    /** The version file's JSON; while it is null the path answers 404. */
    @Volatile
    var versionJson: String? = null

    /** What reaches the courier socket, in order: "open <path>", each text message, "closed <code>". */
    val events = LinkedBlockingQueue<String>()

    private val server = MockWebServer()

    private val socketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            events.add(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            events.add("closed $code")
            webSocket.close(code, null)
        }
    }

    init {
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("courier.example")
            .addSubjectAlternativeName("updates.example")
            .build()
        val trustStore = File.createTempFile("courier-server", ".p12").apply { deleteOnExit() }
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        keyStore.setCertificateEntry("courier-server", certificate.certificate)
        trustStore.outputStream().use { keyStore.store(it, "courier".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "courier")

        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    path == VERSION_PATH -> versionJson?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
                    path.startsWith("/ws/courier/") -> {
                        events.add("open $path")
                        MockResponse().withWebSocketUpgrade(socketListener)
                    }
                    else -> MockResponse().setBody("<!DOCTYPE html><title>TorlaTra</title>")
                }
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 443)
    }
}
