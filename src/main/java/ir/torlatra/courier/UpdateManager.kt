/*
 * Fetches a JSON version descriptor over HTTP and turns it into an UpdateInfo by comparing the
 * installed version code with min_version_code. check enqueues the request on a shared, lazily
 * built OkHttp client and reports through onResult. That callback runs on an OkHttp background
 * thread, so callers must switch threads before touching the UI. Network errors, non-2xx
 * responses, blank bodies and parse errors all produce null.
 */
package ir.torlatra.courier

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

object UpdateManager {

    private const val VERSION_URL = "https://updates.example/courier/android-version.json"

    private val client by lazy {
        OkHttpClient.Builder().build()
    }

    /**
     * چک آپدیت به‌صورت آسنکرون؛ در صورت هر خطا، callback با null صدا زده می‌شود.
     */
    fun check(context: Context, onResult: (UpdateInfo?) -> Unit) {
        val request = Request.Builder().url(VERSION_URL).get().build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResult(null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    try {
                        // The body is read before the status check, and use closes the response on
                        // every path.
                        val body = response.body?.string()
                        if (!response.isSuccessful) { onResult(null); return }
                        if (body.isNullOrBlank()) { onResult(null); return }

                        val json = JSONObject(body)
                        // A missing key defaults to 1, so force is true only if the installed code
                        // is below 1.
                        val minVersionCode = json.optInt("min_version_code", 1)
                        val updateMessage = json.optString(
                            "update_message",
                            "نسخه‌ی جدیدی از اپلیکیشن منتشر شده است. برای ادامه‌ی استفاده، لطفاً بروزرسانی کنید."
                        )
                        val apkUrl = json.optString("apk_url", "")

                        // For example, installed code 5 with minimum 7 gives forceUpdate true, and
                        // 7 with minimum 7 gives false.
                        val force = getCurrentVersionCode(context) < minVersionCode
                        onResult(UpdateInfo(force, updateMessage, apkUrl))
                    } catch (e: Exception) {
                        onResult(null)
                    }
                }
            }
        })
    }

    private fun getCurrentVersionCode(context: Context): Int {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Converting to Int keeps only the low 32 bits of the long version code.
                pInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Int.MAX_VALUE // در صورت عجیب بودن، آپدیت اجباری نکن
        }
    }
}
