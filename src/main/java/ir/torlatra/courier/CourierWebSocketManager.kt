/*
 * Keeps one OkHttp WebSocket to the courier server: connect opens it with the site and courier ids
 * as query parameters, sendLocationUpdate writes each fix to it as a JSON text frame, and
 * disconnect closes it with code 1000 and drops the reference.
 */
package ir.torlatra.courier

import android.content.Context
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * سوکت پیک: موقعیت‌های پیک را برای این سایت و پیک به سرور می‌فرستد.
 */
class CourierWebSocketManager(context: Context, private val siteId: Int, private val courierId: Int) {

    /**
     * Lazy, so the OkHttp client is built on the first connect and is then reused for later
     * sockets.
     */
    private val client by lazy {
        OkHttpClient.Builder().build()
    }
    private var webSocket: WebSocket? = null

    fun connect() {
        val request = Request.Builder().url("$WS_URL?site_id=$siteId&courier_id=$courierId").build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e("WS", "Courier socket failed", t)
            }
        })
    }

    fun sendLocationUpdate(lat: Double, lng: Double, bearing: Float?, speed: Float?, accuracy: Float, isMocked: Boolean) {
        // A null bearing or speed is written as JSON null, so both keys are always present in the
        // message.
        val json = JSONObject()
            .put("type", "location_update")
            .put("lat", lat)
            .put("lng", lng)
            .put("bearing", bearing ?: JSONObject.NULL)
            .put("speed", speed ?: JSONObject.NULL)
            .put("accuracy", accuracy)
            .put("isMocked", isMocked)
        // Before connect or after disconnect the socket is null, and the update is dropped without
        // an error.
        webSocket?.send(json.toString())
    }

    fun disconnect() {
        webSocket?.close(1000, null)
        webSocket = null
    }

    companion object {
        private const val WS_URL = "wss://courier.example/ws/courier/"
    }
}
