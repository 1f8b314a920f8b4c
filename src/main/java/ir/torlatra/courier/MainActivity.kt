/*
 * Hosts the courier web app in a WebView that exposes WebAppInterface to the page as
 * window.Android. It passes each local COURIER_EVENT broadcast to the page's window.onCourierEvent
 * as a JSON object. On create it makes the notification channels and loads the url extra or the
 * default address. It then walks the permission rationales, requires location to be on once they
 * end, and checks in the background for a forced update. Results from the location settings screen
 * come back through onActivityResult, and a new intent that carries a url reloads the page.
 */
package ir.torlatra.courier

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject

/**
 * صفحهٔ اصلی: وب‌اپ پیک در WebView با Bridge نیتیو، و بررسی دسترسی‌ها، مکان و آپدیت.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private val permissionHelper = PermissionRationaleHelper(this)

    /** Hands each COURIER_EVENT of LocationForegroundService to the page. */
    private val courierEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val event = JSONObject()
            // Every extra becomes one JSON field through JSONObject.wrap, so an intent without
            // extras hands {} to the page.
            intent.extras?.let { extras ->
                @Suppress("DEPRECATION")
                for (key in extras.keySet()) event.put(key, JSONObject.wrap(extras.get(key)))
            }
            // The object's JSON text is inserted as a JavaScript object literal; the && guard
            // makes the call do nothing while the page has not defined onCourierEvent.
            webView.evaluateJavascript("window.onCourierEvent && window.onCourierEvent($event)", null)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createNotificationChannels()

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        // The page reaches this object as window.Android, and only its @JavascriptInterface
        // methods are callable from JavaScript.
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        setContentView(webView)
        // A url extra, such as the one a notification tap carries, opens that page instead of the
        // start page.
        webView.loadUrl(intent.getStringExtra("url") ?: WEB_APP_URL)

        // Registered here and unregistered in onDestroy, so events reach the page only while this
        // activity lives.
        LocalBroadcastManager.getInstance(this).registerReceiver(courierEventReceiver, IntentFilter("COURIER_EVENT"))

        // The location check runs only once the permission walk-through calls back, so its dialog
        // never overlaps a rationale.
        permissionHelper.start { LocationEnabledHelper.requireLocationEnabled(this) }

        // The callback may arrive off the main thread, hence runOnUiThread; a null result or an
        // update that is not forced shows nothing.
        UpdateManager.check(this) { info ->
            if (info?.forceUpdate == true) runOnUiThread { showForceUpdateDialog(info) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code is passed on, so the helper's next step cannot depend on what was
        // granted in this result.
        permissionHelper.onRequestPermissionsResult(requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the location settings: check again.
        if (requestCode == LocationEnabledHelper.REQUEST_CODE) {
            LocationEnabledHelper.requireLocationEnabled(this)
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(courierEventReceiver)
        LocationEnabledHelper.dismiss()
        super.onDestroy()
    }

    private fun createNotificationChannels() {
        // Notification channels exist only from Android 8 (API 26); older versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // courier_channel is the loud channel for the page's notifications; the silent one, at
        // minimum importance with no sound, carries the tracking service's ongoing notification.
        nm.createNotificationChannel(
            NotificationChannel("courier_channel", "اعلان‌های پیک", NotificationManager.IMPORTANCE_HIGH)
        )
        nm.createNotificationChannel(
            NotificationChannel("courier_channel_silent", "سرویس پیک", NotificationManager.IMPORTANCE_MIN).apply {
                setSound(null, null)
            }
        )
    }

    private fun showForceUpdateDialog(info: UpdateInfo) {
        // The dialog cannot be cancelled with back or an outside tap, and with an empty apkUrl its
        // button opens nothing.
        MaterialAlertDialogBuilder(this)
            .setTitle("بروزرسانی لازم است")
            .setMessage(info.updateMessage)
            .setCancelable(false)
            .setPositiveButton("بروزرسانی") { _, _ ->
                if (info.apkUrl.isNotEmpty()) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)))
            }
            .show()
    }

    companion object {
        private const val WEB_APP_URL = "https://courier.example/"
    }
}
