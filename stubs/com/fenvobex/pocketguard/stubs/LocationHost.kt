// Stand-in for Google Play services' location host, which this machine lacks (without it every call of
// play-services-location fails with ApiException 17, API not available).
package com.fenvobex.pocketguard.stubs

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * A Robolectric shadow of the library's entry points, LocationServices and ActivityRecognition ([Recognition]),
 * named under `shadows=` in src/test/resources/robolectric.properties, so it is active in every Robolectric run of
 * the app (the tests and the start) with no change to the app's code, which gets the library's own clients, Tasks
 * and results:
 *
 * - The fused location client is served from the fixes Android's own LocationManager has on this machine
 *   (under Robolectric, what a test or a run gives it: `shadowOf(locationManager).simulateLocation(fix)`),
 *   read through the passive provider, which sees every provider's fixes. getCurrentLocation answers with
 *   the last fix when it is no older than the request's max update age, else with the next fix within the
 *   request's duration, else null; requestLocationUpdates delivers each fix as a LocationResult on the looper
 *   given, at the request's fastest interval and smallest move; removeLocationUpdates ends that. No fix, no
 *   location. Without a location permission the calls fail with SecurityException, as on a phone.
 * - Activity recognition: requestActivityTransitionUpdates keeps the PendingIntent with the transitions it
 *   asks for (read from the request's parcel, as the host gets it), removeActivityTransitionUpdates drops it.
 *   [transition] is a transition made on this machine: every kept PendingIntent that asked for it gets an
 *   ActivityTransitionResult in the extra the library's ActivityTransitionResult.extractResult reads.
 *
 * Calls the app doesn't make fail as before: API not available.
 */
@Implements(LocationServices::class)
class LocationHost {
    companion object {
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = Fused(context)

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = Fused(activity)

        /** A transition made on this machine, delivered to [context]'s app. */
        @JvmStatic
        fun transition(context: Context, transitionType: Int, activityType: Int) {
            val app = context.applicationContext
            val result = ActivityTransitionResult(listOf(
                ActivityTransitionEvent(activityType, transitionType, SystemClock.elapsedRealtimeNanos())))
            val targets = synchronized(kept) {
                // What an earlier app (an earlier Robolectric test) asked for is gone with it.
                kept.removeAll { it.app !== app }
                kept.filter { k -> k.asked.any { it.activityType == activityType && it.transitionType == transitionType } }
            }
            for (k in targets) {
                val fill = Intent()
                SafeParcelableSerializer.serializeToIntentExtra(result, fill, EXTRA_TRANSITION_RESULT)
                try {
                    k.intent.send(app, 0, fill)
                } catch (_: PendingIntent.CanceledException) {
                    synchronized(kept) { kept.remove(k) }
                }
            }
        }

        private const val EXTRA_TRANSITION_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT"

        private class Kept(val app: Context, val intent: PendingIntent, val asked: List<ActivityTransition>)

        private val kept = mutableListOf<Kept>()
        private val callbacks = HashMap<LocationCallback, Pair<LocationManager, LocationListener>>()

        private fun done(): Task<Void> = Tasks.forResult<Void>(null)

        /** Every method of [T] not served here: API not available. */
        private inline fun <reified T> unserved(): T = Proxy.newProxyInstance(
            T::class.java.classLoader, arrayOf(T::class.java),
        ) { _, method, _ ->
            if (method.returnType != Task::class.java) throw UnsupportedOperationException(method.name)
            Tasks.forException<Any>(ApiException(Status(CommonStatusCodes.API_NOT_CONNECTED)))
        } as T

        private fun granted(app: Context, vararg permissions: String) =
            permissions.any { app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

        /** The transitions of [request], read from its parcel (field 1) as the host reads it. */
        private fun asked(request: ActivityTransitionRequest): List<ActivityTransition> {
            val parcel = Parcel.obtain()
            try {
                request.writeToParcel(parcel, 0)
                parcel.setDataPosition(0)
                val end = SafeParcelReader.validateObjectHeader(parcel)
                while (parcel.dataPosition() < end) {
                    val header = SafeParcelReader.readHeader(parcel)
                    if (SafeParcelReader.getFieldId(header) == 1) {
                        return SafeParcelReader.createTypedList(parcel, header, ActivityTransition.CREATOR)
                    }
                    SafeParcelReader.skipUnknownField(parcel, header)
                }
                return emptyList()
            } finally {
                parcel.recycle()
            }
        }
    }

    /**
     * Every client method other than getCurrentLocation, requestLocationUpdates and
     * removeLocationUpdates fails in this stub: with a failed Task if it returns one, else by
     * throwing UnsupportedOperationException. The library's real client serves those methods,
     * getLastLocation among them, through Play services.
     */
    private class Fused(context: Context) : FusedLocationProviderClient by unserved() {
        private val app = context.applicationContext
        private val manager get() = app.getSystemService(LocationManager::class.java)

        private fun <T> refused(): Task<T>? = if (granted(app, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)) null
            else Tasks.forException(SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission"))

        override fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location> {
            refused<Location>()?.let { return it }
            val source = if (token != null) TaskCompletionSource<Location>(token) else TaskCompletionSource()
            val manager = manager
            // Fixes come only from the passive provider in this stub, and the request's priority
            // and granularity are ignored. The real client uses them to choose which location
            // sources it asks for a fix and how precise that fix is.
            val last = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            val ageMs = last?.let { (SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000 }
            if (last != null && ageMs!! <= request.maxUpdateAgeMillis) {
                source.trySetResult(last)
                return source.task
            }
            val handler = Handler(Looper.getMainLooper())
            lateinit var listener: LocationListener
            val timeout = Runnable { manager.removeUpdates(listener); source.trySetResult(null) }
            listener = LocationListener { fix ->
                handler.removeCallbacks(timeout)
                manager.removeUpdates(listener)
                source.trySetResult(fix)
            }
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
            if (request.durationMillis != Long.MAX_VALUE) handler.postDelayed(timeout, request.durationMillis)
            token?.onCanceledRequested { handler.removeCallbacks(timeout); manager.removeUpdates(listener) }
            return source.task
        }

        override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
            refused<Void>()?.let { return it }
            val manager = manager
            val listener = LocationListener { fix -> callback.onLocationResult(LocationResult.create(listOf(fix))) }
            // A second request with the same callback replaces the first.
            synchronized(callbacks) { callbacks.put(callback, manager to listener) }?.let { (m, l) -> m.removeUpdates(l) }
            // Only the request's min update interval and min update distance reach LocationManager
            // in this stub, and each fix goes out alone in its own LocationResult. The request's
            // interval, priority and max updates are ignored, whereas the real client honours
            // them; it stops delivering after max updates.
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.minUpdateIntervalMillis,
                request.minUpdateDistanceMeters, listener, looper)
            return done()
        }

        override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
            synchronized(callbacks) { callbacks.remove(callback) }?.let { (m, l) -> m.removeUpdates(l) }
            return done()
        }
    }

    private class Transitions(context: Context) : ActivityRecognitionClient by unserved() {
        private val app = context.applicationContext

        override fun requestActivityTransitionUpdates(request: ActivityTransitionRequest, intent: PendingIntent): Task<Void> {
            if (Build.VERSION.SDK_INT >= 29 && !granted(app, Manifest.permission.ACTIVITY_RECOGNITION)) {
                return Tasks.forException(SecurityException("Activity recognition permission is required"))
            }
            val asked = asked(request)
            synchronized(kept) {
                kept.removeAll { it.intent == intent }
                kept += Kept(app, intent, asked)
            }
            return done()
        }

        override fun removeActivityTransitionUpdates(intent: PendingIntent): Task<Void> {
            synchronized(kept) { kept.removeAll { it.intent == intent } }
            return done()
        }
    }

    /** The same host behind ActivityRecognition.getClient. */
    @Implements(ActivityRecognition::class)
    class Recognition {
        companion object {
            @JvmStatic @Implementation
            fun getClient(context: Context): ActivityRecognitionClient = Transitions(context)

            @JvmStatic @Implementation
            fun getClient(activity: Activity): ActivityRecognitionClient = Transitions(activity)
        }
    }
}
