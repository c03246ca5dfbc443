/*
 * Collects the values of one API request through setters; when the object is sent, Gson reads the
 * private fields by reflection, so the field names here are the JSON keys and renaming one changes
 * the request.
 */
package app.java.model;

/**
 * Body of a request to the app's API, sent as JSON with these field names.
 */
public class CommonRequestModel {

    /**
     * String fields left unset stay null, and by default Gson leaves null fields out of the JSON.
     */
    private String action;
    private String requestKey;
    private String deviceID;
    private String brandName;
    private String deviceType;
    private String devicePlatform;
    private String deviceVersion;
    private String appVersion;
    /**
     * A primitive int, so it is always written, as 0 when never set.
     */
    private int intPkBrandsStatusID;
    /**
     * Held as text, unlike the long that UserDefaults stores under versionCode.
     */
    private String versionCode;
    private String brandCode;

    public void setAction(String action) {
        this.action = action;
    }

    public void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDevicePlatform(String devicePlatform) {
        this.devicePlatform = devicePlatform;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setIntPkBrandsStatusID(int intPkBrandsStatusID) {
        this.intPkBrandsStatusID = intPkBrandsStatusID;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setBrandCode(String brandCode) {
        this.brandCode = brandCode;
    }
}
