/*
 * Robolectric tests that drive MainActivity, its WebAppInterface bridge and
 * LocationForegroundService against CourierServer, which serves versionJson and records socket
 * traffic in its events queue. Fixes are injected through the shadow LocationManager and reach the
 * service through FusedLocationProviderClient. That client maps high accuracy to GPS_PROVIDER and
 * every other priority to NETWORK_PROVIDER. Each test first clears the server's state. Socket
 * events arrive on OkHttp threads and are awaited with a timeout, while main-looper work is run
 * with idle or idleFor.
 */
package ir.torlatra.courier

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import stubs.CourierServer

@RunWith(RobolectricTestRunner::class)
class CourierAppTest {

    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Every permission the walk-through asks for; granting all of them skips every rationale
     * dialog.
     */
    private val allPermissions = arrayOf(
        Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS
    )

    @Before
    fun setUp() {
        // CourierServer is a single object for the whole JVM, so an earlier test's version JSON
        // and unread events must be cleared.
        CourierServer.versionJson = null
        CourierServer.events.clear()
    }

    /**
     * Runs every task that is due now on the main looper without moving the clock; idleFor also
     * advances time so delayed work runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun startApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * The activity's content view is the WebView itself, because MainActivity passes it straight
     * to setContentView.
     */
    private fun webView(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Returns the object registered under the name the page uses, so tests call the bridge as the
     * page would.
     */
    private fun bridge(activity: MainActivity) = shadowOf(webView(activity)).getJavascriptInterface("Android") as WebAppInterface

    private fun dialogTitle(dialog: Dialog?) = dialog!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /**
     * Presses the newest dialog's positive button, then idles so the follow-up runs, such as a
     * permission request, a settings screen or the next dialog.
     */
    private fun clickContinue() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The service as Android runs what startCourierService started. */
    private fun startService(bridge: WebAppInterface): ServiceController<LocationForegroundService> {
        bridge.startCourierService()
        val intent = shadowOf(app).nextStartedService
        // The bridge only asks Android to start the service and Robolectric merely records that
        // intent, so the service is built, created and given onStartCommand by hand; idle lets its
        // first work run.
        return Robolectric.buildService(LocationForegroundService::class.java, intent).create().startCommand(0, 1).also { idle() }
    }

    /**
     * Injects one fix at 35.7, 51.4 stamped with the current wall and elapsed-realtime clocks, so
     * it counts as fresh, then idles so listeners on the main looper receive it.
     */
    private fun fix(provider: String, accuracy: Float, bearing: Float = 90f, speed: Float = 5f) {
        shadowOf(locationManager).simulateLocation(Location(provider).apply {
            latitude = 35.7
            longitude = 51.4
            this.accuracy = accuracy
            this.bearing = bearing
            this.speed = speed
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    /**
     * Waits up to the timeout for the next server event; null means nothing arrived in time.
     */
    private fun nextEvent(seconds: Long = 5) = CourierServer.events.poll(seconds, TimeUnit.SECONDS)

    /**
     * The next event must be a text message, which is parsed as the JSON fix; if none arrives, the
     * !! throws and fails the test.
     */
    private fun nextFix() = JSONObject(nextEvent()!!)

    /**
     * Runs a real update check against the given version JSON (null makes the server answer 404)
     * and waits up to 10 s for the callback's value.
     */
    private fun checkUpdate(json: String?): UpdateInfo? {
        CourierServer.versionJson = json
        val result = CompletableFuture<UpdateInfo?>()
        UpdateManager.check(app) { result.complete(it) }
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun startShowsTheWebAppWithItsBridgeChannelsAndFirstRationale() {
        // No permission is granted here, so the first rationale shown is the camera one.
        val activity = startApp().get()
        assertEquals("https://courier.example/", shadowOf(webView(activity)).lastLoadedUrl)
        assertTrue(bridge(activity).isNativeApp())
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("courier_channel").importance)
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("courier_channel_silent").importance)
        assertEquals("دسترسی به دوربین", dialogTitle(ShadowDialog.getLatestDialog()))
    }

    // One dialog each in turn, every result moving on, denied too.
    @Test
    fun permissionWalkThroughAsksEachInTurn() {
        val activity = startApp().get()
        val expected = listOf(
            "دسترسی به دوربین" to listOf(Manifest.permission.CAMERA),
            "دسترسی به موقعیت مکانی" to listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            "دسترسی به اعلان‌ها" to listOf(Manifest.permission.POST_NOTIFICATIONS)
        )
        for ((title, permissions) in expected) {
            assertEquals(title, dialogTitle(ShadowDialog.getLatestDialog()))
            assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
            clickContinue()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(permissions, request.requestedPermissions.toList())
            // Every request is answered with denied, yet the walk-through still moves on; the two
            // location permissions are asked for in a single request.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(permissions.size) { PackageManager.PERMISSION_DENIED })
            idle()
        }
        // Three dialogs in all, one per rationale, and nothing else after the last answer.
        assertEquals(3, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun permissionWalkThroughSkipsWhatIsGrantedAndFinishesOnce() {
        // With the camera already granted, the walk-through starts at location.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = startApp().get()
        assertEquals("دسترسی به موقعیت مکانی", dialogTitle(ShadowDialog.getLatestDialog()))

        shadowOf(app).grantPermissions(*allPermissions)
        var finished = 0
        // With everything granted, a new helper shows no dialog and calls back exactly once before
        // start returns, since no idle runs in between.
        PermissionRationaleHelper(activity).start { finished++ }
        assertEquals(1, finished)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun locationOffDialogBlocksUntilLocationIsOn() {
        shadowOf(app).grantPermissions(*allPermissions)
        // All permissions are granted, so the first dialog shown is the location-off one.
        shadowOf(locationManager).setLocationEnabled(false)
        val controller = startApp()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("روشن بودن موقعیت مکانی لازم است", dialogTitle(dialog))
        assertFalse(shadowOf(dialog).isCancelable)
        // A rotation recreates the activity: the new one shows the dialog again.
        val activity = controller.recreate().get()
        assertTrue(ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog().isShowing)
        // Calling again while the dialog is up adds none: the count stays at 2, the dialog from
        // before recreation and the one from after it.
        LocationEnabledHelper.requireLocationEnabled(activity)
        assertEquals(2, ShadowDialog.getShownDialogs().size)

        clickContinue()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        assertEquals(LocationEnabledHelper.REQUEST_CODE, settings.requestCode)
        // Coming back from settings with location still off leaves the dialog showing.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        clickContinue()
        // This time location is on when the result arrives, so the check in onActivityResult
        // closes the dialog.
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun forcedUpdateDialogOpensTheApk() {
        CourierServer.versionJson = """{"min_version_code": 2, "update_message": "نسخه‌ی جدید", "apk_url": "https://courier.example/courier.apk"}"""
        val activity = startApp().get()
        // The check answers off the main thread, so the test waits for a new dialog instead of
        // idling once.
        awaitDialogAfter(ShadowDialog.getLatestDialog())
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("نسخه‌ی جدید", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(shadowOf(dialog).isCancelable)
        clickContinue()
        // The positive button starts an ACTION_VIEW on apk_url.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://courier.example/courier.apk", view.dataString)
    }

    @Test
    fun updateCheckForcesOnlyBelowTheMinimumAndAnswersNullOnErrors() {
        // A minimum of 1 does not force an update and a minimum of 2 does, so the app's version
        // code here is 1.
        assertEquals(false, checkUpdate("""{"min_version_code": 1}""")!!.forceUpdate)
        assertEquals(true, checkUpdate("""{"min_version_code": 2}""")!!.forceUpdate)
        // A 404 and unparseable JSON both give null, while an empty object gives defaults: no
        // force, a non-empty message and an empty apk url.
        assertNull(checkUpdate(null))
        assertNull(checkUpdate("not json"))
        val defaults = checkUpdate("{}")!!
        assertFalse(defaults.forceUpdate)
        assertTrue(defaults.updateMessage.isNotEmpty())
        assertEquals("", defaults.apkUrl)
    }

    @Test
    fun pageNotificationTapOpensTheAppOnItsUrl() {
        val controller = startApp()
        // The third argument is the url that a tap on the notification opens.
        bridge(controller.get()).showNotification("سفارش جدید", "سفارش ۵", "https://courier.example/orders/5")
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val notification = shadowOf(nm).allNotifications.single()
        assertEquals("courier_channel", notification.channelId)

        notification.contentIntent.send()
        // Robolectric only records the started activity, so the test delivers it to the running
        // activity as a new intent, which loads its url.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals("https://courier.example/orders/5", shadowOf(webView(controller.get())).lastLoadedUrl)

        // The page may leave out the url: the WebView then looks for the two-argument form.
        WebAppInterface::class.java.getMethod("showNotification", String::class.java, String::class.java)
            .also { assertTrue(it.isAnnotationPresent(JavascriptInterface::class.java)) }.invoke(bridge(controller.get()), "سفارش جدید", "سفارش ۶")
        // There are now two notifications, so the new one is picked out by its text.
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "سفارش ۶" })
    }

    @Test
    fun savedCourierIdsOpenTheirSocketAndAppFactsAnswer() {
        shadowOf(app).grantPermissions(*allPermissions)
        val bridge = bridge(startApp().get())
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, bridge.getAppVersion())
        assertTrue(bridge.isNativeApp())

        // The courier id comes first and the site id second, as the socket path shows: 7 and 3
        // give site_id=3&courier_id=7.
        bridge.saveCourierInfo(7, 3)
        val service = startService(bridge)
        // The first event is the upgrade request, recorded with its path and query.
        assertEquals("open /ws/courier/?site_id=3&courier_id=7", nextEvent())
        service.destroy()
    }

    @Test
    fun onDutyTrackingStreamsFixesToServerAndPageUntilStopped() {
        shadowOf(app).grantPermissions(*allPermissions)
        // This fix comes before the service starts, so it is only a last known location; the
        // service's first update sends it with isMocked true.
        fix(LocationManager.GPS_PROVIDER, 10f)
        val activity = startApp().get()
        val bridge = bridge(activity)
        bridge.saveCourierInfo(7, 3)
        val service = startService(bridge)
        // The foreground notification uses the silent channel.
        assertEquals("courier_channel_silent", shadowOf(service.get()).lastForegroundNotification.channelId)
        assertEquals("open /ws/courier/?site_id=3&courier_id=7", nextEvent())
        assertTrue(nextFix().getBoolean("isMocked"))

        // A live GPS fix with accuracy 10 is sent with isMocked false and keeps its bearing and
        // speed.
        fix(LocationManager.GPS_PROVIDER, 10f)
        val live = nextFix()
        assertEquals("location_update", live.getString("type"))
        assertEquals(35.7, live.getDouble("lat"), 1e-9)
        assertEquals(90.0, live.getDouble("bearing"), 1e-9)
        assertEquals(5.0, live.getDouble("speed"), 1e-9)
        assertFalse(live.getBoolean("isMocked"))
        // The same fix also reaches the page through the COURIER_EVENT broadcast and
        // onCourierEvent.
        val js = shadowOf(webView(activity)).lastEvaluatedJavascript
        assertTrue(js, js.contains("window.onCourierEvent(") && js.contains("\"lat\":35.7") && js.contains("location_update"))

        // stopCourierService only asks Android to stop the service, and destroy runs the teardown,
        // whose socket close reaches the server as code 1000.
        bridge.stopCourierService()
        assertEquals(LocationForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertEquals("closed 1000", nextEvent())
    }

    @Test
    fun trackingFlagsApproximateFixesAndFallsBackWhenLiveFixesStop() {
        shadowOf(app).grantPermissions(*allPermissions)
        // Turns on the network provider so that requests at other than high accuracy have a source
        // of fixes.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val bridge = bridge(startApp().get())
        bridge.saveCourierInfo(7, 3)
        val service = startService(bridge)
        // Discards the socket's open event.
        nextEvent()

        // A GPS fix with accuracy 51 is sent flagged as mocked, with its bearing and speed dropped
        // to null.
        fix(LocationManager.GPS_PROVIDER, 51f, bearing = 0f, speed = 0.5f)
        val coarse = nextFix()
        assertTrue(coarse.getBoolean("isMocked"))
        assertTrue(coarse.isNull("bearing") && coarse.isNull("speed"))

        // The live fix is 10 s old at the next watchdog run: no fallback until it is over 15 s old.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        fix(LocationManager.NETWORK_PROVIDER, 20f)
        // Ten seconds in, the live fix is not yet stale, so the network fix is not sent.
        assertNull(nextEvent(1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        fix(LocationManager.NETWORK_PROVIDER, 20f)
        // Twenty seconds in, the live fix is stale, so the network fix goes out as a flagged
        // fallback carrying its own accuracy of 20.
        val fallback = nextFix()
        assertTrue(fallback.getBoolean("isMocked"))
        assertEquals(20.0, fallback.getDouble("accuracy"), 1e-9)
        service.destroy()
    }

    @Test
    fun withoutSavedIdsNoSocketOpensAndNothingIsSent() {
        shadowOf(app).grantPermissions(*allPermissions)
        // saveCourierInfo is never called here, so the service has no ids to open a socket with.
        val service = startService(bridge(startApp().get()))
        fix(LocationManager.GPS_PROVIDER, 10f)
        // Thirty seconds on the main looper lets the fix and any delayed work run; the server must
        // still receive nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertNull(nextEvent(1))
        service.destroy()
    }
}
