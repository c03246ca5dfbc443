package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.java.service.OpenVpnService;

/**
 * Binds OpenVpnService for a screen and calls onUpdate with the service once it is bound.
 */
public abstract class VPNConnector {

    private final Context context;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            onUpdate(((OpenVpnService.LocalBinder) binder).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** isActivity: the connector belongs to a screen, which may show the service's dialogs. */
    public VPNConnector(Context context, boolean isActivity) {
        this.context = context;
        bound = context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    /** Closes a dialog that the screen shows for the service; none is shown in this code. */
    public void stopActiveDialog() {
    }

    public void unbind() {
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
    }
}
