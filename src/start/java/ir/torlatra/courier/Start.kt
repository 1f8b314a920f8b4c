package ir.torlatra.courier

import android.app.Dialog
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.CourierServer

/**
 * The app's start in its host, Robolectric: beside the courier server stand-in, it creates
 * MainActivity as Android would and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        CourierServer.versionJson = File("stubs/android-version.json").readText()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitDialogAfter(ShadowDialog.getLatestDialog())
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        println("WebView: " + shadowOf(content.getChildAt(0) as WebView).lastLoadedUrl)
        val dialog = ShadowDialog.getLatestDialog() ?: return
        println("Dialog: " + dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
        println("        " + dialog.findViewById<TextView>(android.R.id.message)?.text)
    }
}

/**
 * The update check answers on an OkHttp thread and shows its dialog through the main looper: waits
 * up to 5 s for a dialog other than [shown].
 */
fun awaitDialogAfter(shown: Dialog?) {
    for (i in 1..100) {
        if (ShadowDialog.getLatestDialog() !== shown) break
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
