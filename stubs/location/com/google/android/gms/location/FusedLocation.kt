// Stand-in for Google Play services' fused location, which only runs with the Play services app of
// a phone: the members that LocationForegroundService calls, handing on to Android's
// LocationManager. Task and CancellationTokenSource are the real play-services-tasks ones.
package com.google.android.gms.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class LocationRequest(val priority: Int, val minUpdateIntervalMillis: Long, val minUpdateDistanceMeters: Float) {
    class Builder(private val priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }

        // LocationManager hands on every fix as it comes, so there is no first fix to hold back.
        fun setWaitForAccurateLocation(wait: Boolean) = this

        fun build() = LocationRequest(priority, minUpdateIntervalMillis, minUpdateDistanceMeters)
    }
}

class LocationResult(val lastLocation: Location?)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class FusedLocationProviderClient(private val context: Context) {

    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        checkPermission()
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners[callback] = listener
        manager.requestLocationUpdates(
            provider(request.priority), request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, looper
        )
    }

    /**
     * Unlike the library, where this returns a Task, this stub returns nothing.
     */
    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
    }

    /**
     * The library gives its own last fused fix; this stub takes GPS's last known fix, else the
     * network provider's.
     */
    val lastLocation: Task<Location?>
        get() {
            checkPermission()
            return Tasks.forResult(
                manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            )
        }

    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location?> {
        checkPermission()
        val source = TaskCompletionSource<Location?>()
        val signal = CancellationSignal()
        token.onCanceledRequested { signal.cancel() }
        LocationManagerCompat.getCurrentLocation(manager, provider(priority), signal, { it.run() }) { source.setResult(it) }
        return source.task
    }

    /**
     * Unlike the library, which blends its sources, this stub reads only GPS for high accuracy and
     * only the network provider for any other priority.
     */
    private fun provider(priority: Int) =
        if (priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    // As on a phone, asking for fixes without a location permission throws.
    private fun checkPermission() {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) throw SecurityException("Location permission not granted")
    }
}
