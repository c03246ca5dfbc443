package app.java;

import android.app.Activity;
import android.util.Log;

import app.utils.UserDefaults;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

/**
 * The app's Application: holds the shared settings and the VPN flags that the screens read.
 */
public class Application extends android.app.Application {

    private static Application instance;

    /** True when the OpenConnect engine, not V2Ray, carries the VPN session. */
    public static boolean isOpenConnect;

    public boolean isConnected;
    public UserDefaults defaults;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        defaults = new UserDefaults(this);
    }

    /**
     * Brings the security provider up to date through Google Play services, so that older devices
     * get current TLS. A failure is only logged; the app goes on with the provider it has.
     */
    public void updateAndroidSecurityProvider(Activity callingActivity) {
        try {
            ProviderInstaller.installIfNeeded(callingActivity);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e("SecurityException", "Google Play services is out of date or disabled", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play services is not available", e);
        }
    }
}
