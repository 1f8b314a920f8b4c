/*
 * Walks the user through a fixed list of runtime permissions one group at a time, showing a
 * non-cancelable explanation dialog before each system request. start builds the list, drops
 * groups that are already fully granted and stores the finish callback. requestNext then takes one
 * group and shows its dialog, and the dialog's button fires the system request. The chain advances
 * only when the hosting activity passes its permission result to onRequestPermissionsResult, which
 * calls requestNext again until the queue is empty and the callback runs.
 */
package ir.torlatra.courier

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * دسترسی‌های مورد نیاز را یکی‌یکی و با نمایش یک دیالوگ توضیح (Rationale)
 * از کاربر درخواست می‌کند؛ دسترسی‌هایی که از قبل داده شده‌اند رد می‌شوند.
 *
 * ترتیب درخواست‌ها:
 *   1. دوربین  – گرفتن عکس در زمان تحویل سفارش
 *   2. موقعیت مکانی (FINE + COARSE) – ثبت مسیر پیک
 *   3. اعلان‌ها (POST_NOTIFICATIONS) – اطلاع از سفارش‌های جدید (Android 13+)
 */
class PermissionRationaleHelper(private val activity: AppCompatActivity) {

    companion object {
        /**
         * Shared request code for every group; onRequestPermissionsResult ignores results that
         * carry any other code.
         */
        const val REQUEST_CODE = 200
    }

    private data class PermissionItem(
        val permissionsToRequest: Array<String>,
        val title: String,
        val reason: String
    )

    /**
     * Pending groups in request order; each group is removed before its dialog is shown, so it is
     * asked at most once per start call.
     */
    private val queue = mutableListOf<PermissionItem>()
    private var onFinished: (() -> Unit)? = null

    fun start(onFinished: () -> Unit) {
        this.onFinished = onFinished
        queue.clear()
        // A group is kept if any of its permissions is missing, e.g. the location group with only
        // COARSE granted still stays queued.
        queue.addAll(buildPermissionList().filter { item ->
            item.permissionsToRequest.any { perm ->
                ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED
            }
        })
        requestNext()
    }

    private fun buildPermissionList(): MutableList<PermissionItem> {
        val list = mutableListOf(
            PermissionItem(
                arrayOf(Manifest.permission.CAMERA),
                "دسترسی به دوربین",
                "برای گرفتن عکس در زمان تحویل سفارش، اپ به دوربین گوشی شما نیاز دارد."
            ),
            PermissionItem(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                "دسترسی به موقعیت مکانی",
                "برای ثبت مسیر پیک و نمایش موقعیت شما روی نقشه‌ی سرپرست و مشتری، اپ به موقعیت مکانی دقیق نیاز دارد."
            )
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(
                PermissionItem(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    "دسترسی به اعلان‌ها",
                    "برای اطلاع فوری از تخصیص سفارش‌های جدید، اپ نیاز دارد اعلان (نوتیفیکیشن) به شما نمایش دهد."
                )
            )
        }

        return list
    }

    private fun requestNext() {
        // If the activity is finishing or destroyed, nothing is shown and onFinished is not
        // invoked.
        if (activity.isFinishing || activity.isDestroyed) return
        if (queue.isEmpty()) {
            onFinished?.invoke()
            return
        }

        val item = queue.removeAt(0)

        // بررسی اینکه آیا همهٔ مجوزهای این آیتم از قبل داده شده‌اند یا نه
        val alreadyGranted = item.permissionsToRequest.all { perm ->
            ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED
        }
        // Checked again here because grants can change after start built the queue; a fully
        // granted group is skipped without showing a dialog.
        if (alreadyGranted) {
            requestNext() // برو سراغ بعدی
            return
        }

        MaterialAlertDialogBuilder(activity)
            .setTitle(item.title)
            .setMessage(item.reason)
            .setCancelable(false)
            .setPositiveButton("ادامه") { dialog, _ ->
                dialog.dismiss()
                ActivityCompat.requestPermissions(
                    activity,
                    item.permissionsToRequest,
                    REQUEST_CODE
                )
            }
            .show()
    }

    /**
     * Moves on whether the user granted or denied the group, since the grant results are not
     * inspected.
     */
    fun onRequestPermissionsResult(requestCode: Int) {
        if (requestCode == REQUEST_CODE) {
            requestNext()
        }
    }
}
