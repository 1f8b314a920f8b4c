/*
 * Exposes methods that page JavaScript can call through a WebView bridge. They post notifications
 * that reopen MainActivity, store the courier and site ids in private preferences, and start or
 * stop LocationForegroundService.
 */
package ir.torlatra.courier

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Bridge جاوااسکریپت/نیتیو.
 */
class WebAppInterface(private val context: Context) {

    /**
     * JvmOverloads also generates a Java overload that takes only title and body, with url
     * defaulting to empty.
     */
    @JvmOverloads
    @JavascriptInterface
    fun showNotification(title: String, body: String, url: String = "") {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // An empty url adds no extra, so MainActivity receives the intent without a url.
            if (url.isNotEmpty()) putExtra("url", url)
        }

        // The request code comes from the current time, truncated to Int, so each notification
        // gets its own PendingIntent instead of FLAG_UPDATE_CURRENT replacing the extras of an
        // earlier one.
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On Android 8 and later the notification appears only if a channel with this id exists;
        // the vibrate pattern waits 0 ms, vibrates 300, pauses 100, then vibrates 300.
        val notification = NotificationCompat.Builder(context, "courier_channel")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0, 300, 100, 300))
            .build()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(System.currentTimeMillis().toInt(), notification)
    }

    @JavascriptInterface
    fun saveCourierInfo(courierId: Int, siteId: Int) {
        context.getSharedPreferences("courier_prefs", Context.MODE_PRIVATE).edit()
            .putInt("courier_id", courierId)
            .putInt("site_id", siteId)
            .apply()
    }

    @JavascriptInterface
    fun startCourierService() {
        val intent = Intent(context, LocationForegroundService::class.java)
        // A foreground-started service must call startForeground shortly after it starts, or the
        // system stops it.
        ContextCompat.startForegroundService(context, intent)
    }

    @JavascriptInterface
    fun stopCourierService() {
        val intent = Intent(context, LocationForegroundService::class.java)
        context.stopService(intent)
    }

    @JavascriptInterface
    fun getAppVersion(): String = "1.0"

    @JavascriptInterface
    fun isNativeApp(): Boolean = true
}
