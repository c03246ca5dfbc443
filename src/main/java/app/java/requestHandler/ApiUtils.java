/*
 * Reads the device and app details that go into a request body, taking them from system settings,
 * Build constants and the package manager.
 */
package app.java.requestHandler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Device and app details sent with API requests.
 */
public class ApiUtils {

    public String getDeviceID(Context context) {
        // Reads the ANDROID_ID secure setting; nothing is cached, so each call asks the content
        // resolver again.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceType() {
        return Build.MODEL;
    }

    public String getDevicePlatform() {
        return "android";
    }

    public String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getBrandCode() {
        return Build.BRAND;
    }

    /** The installed versionName, or "" when the package can't be read. */
    public String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked exception stops here, so callers get text back instead of an exception.
            return "";
        }
    }
}
