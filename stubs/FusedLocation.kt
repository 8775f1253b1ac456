// Stand-in for Google Play services' fused location, which can't run under Robolectric: a shadow
// of LocationServices whose fused client answers getLastLocation() with the device's last GPS fix
// from the platform LocationManager (null when it has none). Registered in
// src/test/resources/robolectric.properties; a run gives the device its fix through Robolectric's
// LocationManager (ShadowLocationManager.simulateLocation).
package stubs

import android.app.Activity
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient {
            val type = FusedLocationProviderClient::class.java
            return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
                if (method.name != "getLastLocation") throw UnsupportedOperationException(method.name)
                val locationManager = activity.applicationContext.getSystemService(LocationManager::class.java)
                Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
            } as FusedLocationProviderClient
        }
    }
}
