package app.java.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

/**
 * The app's OpenConnect VPN service. Screens bind it through LocalBinder to read the session's
 * state; what connects the session is not in this code.
 */
public class OpenVpnService extends VpnService {

    private final IBinder binder = new LocalBinder();
    private int connectionState;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    /** 5 while the session is up. */
    public int getConnectionState() {
        return connectionState;
    }
}
