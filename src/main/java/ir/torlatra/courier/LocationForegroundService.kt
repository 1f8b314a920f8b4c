/*
 * Runs a foreground service that streams the device position to the courier WebSocket and to local
 * listeners. onCreate reads the courier and site ids from preferences and, only when both are
 * positive, connects the socket manager and starts fused location updates, while onStartCommand
 * posts the ongoing notification. Fixes arrive from three paths (the cached last location, the
 * high-accuracy callback and the watchdog's fallback request), and all of them go through
 * handleNewLocation into sendLocation. lastFixAtMs is shared between the callback, which writes
 * it, and the watchdog, which reads it to detect stalled updates.
 */
package ir.torlatra.courier

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

class LocationForegroundService : Service() {

    private lateinit var fusedClient: FusedLocationProviderClient
    private lateinit var webSocketManager: CourierWebSocketManager
    private var locationCallback: LocationCallback? = null
    private val broadcastManager by lazy { LocalBroadcastManager.getInstance(this) }
    private val watchdogHandler = Handler(Looper.getMainLooper())
    /**
     * Zero means no callback fix has arrived yet, and the watchdog treats that the same as a stale
     * fix.
     */
    private var lastFixAtMs: Long = 0L

    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences("courier_prefs", MODE_PRIVATE)
        val courierId = prefs.getInt("courier_id", 0)
        val siteId = prefs.getInt("site_id", 0)
        fusedClient = LocationServices.getFusedLocationProviderClient(this)

        // The ids default to 0, so if either is missing no socket or updates start and
        // webSocketManager stays uninitialized, which is why onDestroy checks isInitialized.
        if (courierId > 0 && siteId > 0) {
            webSocketManager = CourierWebSocketManager(this, siteId, courierId)
            webSocketManager.connect()
            startLocationUpdates()
        }
    }

    private fun startLocationUpdates() {
        // Send the last cached fix right away, if there is one.
        sendCachedLocationImmediately()

        // Asks for high-accuracy fixes no more often than every 4000 ms and only after at least 8
        // m of movement.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            MIN_TIME_MS
        )
            .setMinUpdateIntervalMillis(MIN_TIME_MS)
            .setMinUpdateDistanceMeters(MIN_DISTANCE_M)
            // Don't wait for an accurate first fix.
            .setWaitForAccurateLocation(false)
            .build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val location = result.lastLocation ?: return
                // Only callback fixes refresh this time; cached and fallback fixes do not, so the
                // watchdog keeps asking for fallbacks while the high-accuracy stream is silent.
                lastFixAtMs = System.currentTimeMillis()
                handleNewLocation(location)
            }
        }

        try {
            // The callback runs on the main looper, the same thread as the watchdog handler, so
            // lastFixAtMs is read and written on one thread.
            fusedClient.requestLocationUpdates(request, locationCallback!!, Looper.getMainLooper())
        } catch (e: SecurityException) {
            Log.e("GPS", "Location permission not granted", e)
        }

        // Watchdog: if no fresh fix arrives, request an approximate one.
        watchdogHandler.postDelayed(watchdogRunnable, WATCHDOG_INTERVAL_MS)
    }

    private fun sendCachedLocationImmediately() {
        try {
            fusedClient.lastLocation.addOnSuccessListener { loc ->
                if (loc != null) handleNewLocation(loc, forceApproximate = true)
            }
        } catch (_: SecurityException) {
        }
    }

    private val watchdogRunnable = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            val age = now - lastFixAtMs
            // Example: the last callback fix was at t=0; at t=10 s the age is 10 s, which is not
            // over 15 s, so nothing is requested; at t=20 s the age is 20 s and a balanced-power
            // fix is requested.
            if (lastFixAtMs == 0L || age > FRESH_FIX_STALE_MS) {
                requestApproximateFallback()
            }
            // Reposts itself every 10 s until stopLocationUpdates removes it.
            watchdogHandler.postDelayed(this, WATCHDOG_INTERVAL_MS)
        }
    }

    private fun requestApproximateFallback() {
        try {
            val token = CancellationTokenSource()
            fusedClient.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, token.token)
                .addOnSuccessListener { loc ->
                    if (loc != null) {
                        handleNewLocation(loc, forceApproximate = true)
                    }
                }
        } catch (_: SecurityException) {
        }
    }

    private fun handleNewLocation(location: Location, forceApproximate: Boolean = false) {
        sendLocation(location, forceApproximate)
    }

    private fun sendLocation(location: Location, forceApproximate: Boolean = false) {
        // Example: a fix with 60 m accuracy exceeds the 50 m threshold and is flagged approximate,
        // and cached or fallback fixes are always flagged; the flag is sent as isMocked.
        val approx = forceApproximate || (location.accuracy > APPROXIMATE_ACCURACY_THRESHOLD_M)
        // A bearing of exactly 0 and a speed of 0.5 m/s or less are sent as null.
        webSocketManager.sendLocationUpdate(
            lat = location.latitude,
            lng = location.longitude,
            bearing = if (location.bearing != 0f) location.bearing else null,
            speed = if (location.speed > 0.5f) location.speed else null,
            accuracy = location.accuracy,
            isMocked = approx
        )
        // Broadcast the position to local listeners
        broadcastManager.sendBroadcast(Intent("COURIER_EVENT").apply {
            // Local listeners receive only latitude and longitude, not accuracy or the approximate
            // flag.
            putExtra("type", "location_update")
            putExtra("lat", location.latitude)
            putExtra("lng", location.longitude)
        })
    }

    private fun stopLocationUpdates() {
        // Also cancels the watchdog, so no fallback request can reach the socket manager after the
        // service is torn down.
        locationCallback?.let { fusedClient.removeLocationUpdates(it) }
        locationCallback = null
        watchdogHandler.removeCallbacks(watchdogRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notifIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, "courier_channel_silent")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("TorlaTra پیک")
            .setContentText("در حال کار...")
            .setContentIntent(notifIntent)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSound(null)
            .setVibrate(null)
            .setSilent(true)
            .setOngoing(true)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later the service declares both location and special-use foreground types,
            // and it uses notification id 1 on both branches.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, notification)
        }
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // rereads the ids from preferences.
        return START_STICKY
    }

    override fun onDestroy() {
        stopLocationUpdates()
        if (::webSocketManager.isInitialized) {
            webSocketManager.disconnect()
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val MIN_DISTANCE_M = 8f
        private const val MIN_TIME_MS = 4000L
        private const val APPROXIMATE_ACCURACY_THRESHOLD_M = 50f
        private const val WATCHDOG_INTERVAL_MS = 10_000L
        private const val FRESH_FIX_STALE_MS = 15_000L
    }
}
