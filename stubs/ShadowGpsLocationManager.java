/*
 * Stand-in for the host: Robolectric's LocationManager shadow refuses the GpsStatus calls at API 35,
 * which Android allows at the app's targetSdk (25). This shadow keeps GpsStatus listeners until
 * they are removed, tells them of each GnssStatus a run gives (simulateGnssStatus), and describes
 * its satellites in getGpsStatus. Listed in robolectric.properties, so every run has it.
 */
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
  private final List<GpsStatus.Listener> gpsListeners = new CopyOnWriteArrayList<>();
  private GnssStatus latest = null;

  @Implementation
  protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
    gpsListeners.add(listener);
    return true;
  }

  @Implementation
  protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    gpsListeners.remove(listener);
  }

  @Implementation
  protected GpsStatus getGpsStatus(GpsStatus status) {
    return GpsStatus.create(latest, 0);
  }

  @Override
  public void simulateGnssStatus(GnssStatus status) {
    latest = status;
    super.simulateGnssStatus(status);
    for (GpsStatus.Listener listener : gpsListeners) {
      listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
  }
}
