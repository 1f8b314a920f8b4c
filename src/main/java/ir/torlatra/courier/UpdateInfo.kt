package ir.torlatra.courier

/**
 * اطلاعات آپدیت دریافت‌شده از فایل JSON روی وب.
 *
 * forceUpdate وقتی true است که نسخه‌ی فعلی اپ کوچک‌تر از min_version_code باشد.
 */
data class UpdateInfo(
    val forceUpdate: Boolean,
    val updateMessage: String,
    val apkUrl: String
)
