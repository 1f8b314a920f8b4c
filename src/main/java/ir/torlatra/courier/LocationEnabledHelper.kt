package ir.torlatra.courier

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * بررسی اینکه سرویس مکان (Location) گوشی روشن باشد. اگر خاموش باشد نمایش دیالوگ و
 * ارسال کاربر به صفحهٔ تنظیمات مکان.
 */
object LocationEnabledHelper {

    /** بررسی اینکه Location در تنظیمات گوشی روشن باشد */
    fun isLocationEnabled(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // From API 28 the manager reports the master location switch directly. Before that,
        // location counts as on if either the GPS or the network provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    const val REQUEST_CODE = 400
    private var currentDialog: AlertDialog? = null

    /**
     * اگر مکان روشن نباشد، یک دیالوگ ظاهر می‌شود و فقط با دکمهٔ «بازکردن تنظیمات» بسته می‌شود
     * (لغو ندارد تا کاربر مطمئناً مکان را روشن کند). اگر روشن باشد، هر دیالوگ باقی‌مانده بسته می‌شود.
     */
    fun requireLocationEnabled(activity: AppCompatActivity) {
        if (isLocationEnabled(activity)) {
            dismiss()
            return
        }
        // While location stays off, repeated calls reuse the visible dialog instead of stacking a
        // new one.
        if (currentDialog?.isShowing == true) return

        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("روشن بودن موقعیت مکانی لازم است")
            .setMessage(
                "سرویس موقعیت مکانی (لوکیشن) گوشی شما خاموش است. " +
                    "برای ثبت مسیر و نمایش موقعیت شما به سرپرست و مشتری، حتماً باید این سرویس روشن باشد.\n\n" +
                    "در صفحه\u200cی بعد، «Location» یا «موقعیت مکانی» را روشن کنید."
            )
            .setCancelable(false)
            .setPositiveButton("باز کردن تنظیمات") { di, _ ->
                di.dismiss()
                openLocationSettings(activity)
            }
            .show()
        currentDialog = dialog
    }

    /** Closes the dialog; MainActivity also calls it at destroy, so that no dialog outlives its activity. */
    fun dismiss() {
        currentDialog?.dismiss()
        currentDialog = null
    }

    private fun openLocationSettings(activity: AppCompatActivity) {
        // If no screen handles the intent, the failure is ignored. The dialog is already
        // dismissed, so the next call shows it again.
        try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE)
        } catch (_: Exception) {
        }
    }
}
