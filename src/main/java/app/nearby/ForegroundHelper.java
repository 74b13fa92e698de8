package app.nearby;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public abstract class ForegroundHelper {
    /** Foreground with notification id 1, as a location-type service (API 29+). */
    public static void startForeground(Service service, Notification n) {
        service.startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
