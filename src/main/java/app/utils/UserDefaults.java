/*
 * Keeps the app's settings in one SharedPreferences file with a write-behind layer: each setter
 * records its value in a static map shared by all instances, getters read that map first, then the
 * stored value, then a default, and save() writes only the keys set through the instance that
 * saves. A value is therefore seen by every instance as soon as it is set, but it outlives the
 * process only after that instance calls save(). The constructor clears the map when the storage
 * object changes.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's stored settings, kept in SharedPreferences under the setter's name. A value set on any
 * instance is seen at once by every other; it reaches storage when the instance that set it saves.
 */
public class UserDefaults {

    /**
     * Name of the preferences file; every instance opens this one file in private mode, and the
     * test harness writes hardCodedProxy into it under the same name.
     */
    private static final String PREFERENCES = "app_settings";
    /** The base URL taken while none is stored; the stored "hardCodedProxy" setting overrides it. */
    private static final String HARD_CODED_PROXY = "https://api.example.com/";

    // Set and not yet saved, for every instance over the same storage.
    private static SharedPreferences sharedPreferences;
    /**
     * Maps each key set and not yet saved to its value; a null value means the key is removed on
     * save. Because it is static, a value set through one instance is read by the getters of every
     * other.
     */
    private static final Map<String, Object> unsaved = new HashMap<>();

    private final SharedPreferences preferences;
    /**
     * Keys set through this instance since its last save; save() writes only these, so a value set
     * through an instance that never saves is never stored.
     */
    private final Set<String> setHere = new HashSet<>();

    public UserDefaults(Context context) {
        // Within one process the platform returns the same object for the same file name, and the
        // identity check below relies on that.
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Compares identity, not equality: only a different storage object clears the pending
        // values.
        if (preferences != sharedPreferences) {
            // Other storage than before (a new process or a new test's): nothing of the old is kept.
            sharedPreferences = preferences;
            unsaved.clear();
        }
    }

    public void save() {
        // One editor collects all the writes so that they land together on apply.
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : setHere) {
            // Example: instance A sets base_url to "x", then instance B sets it to "y", so the map
            // holds "y". If B saves first, it writes "y" and removes the key, so A's later save
            // skips it and "y" stays.
            if (!unsaved.containsKey(key)) {
                continue; // another instance saved it since
            }
            Object value = unsaved.remove(key);
            // A null value, which a String or boxed setter can pass, becomes a remove, so later
            // reads return the getter's default.
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else {
                // Any other value is cast to String; the setters pass only Boolean, Integer, Long
                // or String, so the cast holds.
                editor.putString(key, (String) value);
            }
        }
        // Cleared even for skipped keys, because another instance has already written them.
        setHere.clear();
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so getters see the value right after save().
        editor.apply();
    }

    private void set(String key, Object value) {
        // put replaces any earlier value for the key, so when a key is set several times before a
        // save, only the last value is written.
        unsaved.put(key, value);
        setHere.add(key);
    }

    private Object get(String key, Object fallback) {
        // Uses containsKey rather than a null check, so a key set to null reads as unset and hides
        // the stored value even before it is saved; a stored or pending null both give the
        // fallback.
        Object value = unsaved.containsKey(key) ? unsaved.get(key) : preferences.getAll().get(key);
        return value == null ? fallback : value;
    }

    public String getBase_url() {
        // AppRepository reads this as the Retrofit base URL; the default "" makes Retrofit throw
        // IllegalArgumentException, which GetInitViewModel turns into an error result.
        return (String) get("base_url", "");
    }

    public String getHardCodedProxy() {
        // The test harness stores its loopback server's URL under this key before launch.
        return (String) get("hardCodedProxy", HARD_CODED_PROXY);
    }

    public String getRequestKey() {
        return (String) get("requestKey", "");
    }

    public String getFirebaseToken() {
        return (String) get("firebaseToken", "");
    }

    public String getServerListForCheck() {
        // Reads "serverList", the key that setServerList writes, despite this getter's different
        // name.
        return (String) get("serverList", "");
    }

    public int getIntPkBrandsStatusID() {
        // The cast unboxes, so the value must have been stored as an Integer, as
        // setIntPkBrandsStatusID does.
        return (Integer) get("intPkBrandsStatusID", 0);
    }

    public int getIsFreeOrTrialOrPremium() {
        // Reads 0 while unset; setIsFreeOrTrialOrPremium stores an Integer under the same key.
        return (Integer) get("isFreeOrTrialOrPremium", 0);
    }

    public long getVersionCode() {
        // The fallback is 0L rather than 0, so the cast to Long holds when nothing is stored;
        // setVersionCode also stores a Long.
        return (Long) get("versionCode", 0L);
    }

    public boolean isFirstTime() {
        // Reads true until something stores false, so a fresh install reads as first time.
        return (Boolean) get("firstTime", true);
    }

    /** The stored proxy array (a JSON array of base URLs) as a list; empty when none is stored. */
    public List<String> getProxyArrayList() {
        List<String> proxies = new ArrayList<>();
        String proxyArray = (String) get("proxyArray", "");
        // With nothing stored, the empty default skips parsing and an empty list comes back.
        if (!proxyArray.isEmpty()) {
            try {
                // Example: the text ["a","b"] gives a list of two entries, "a" then "b".
                JSONArray array = new JSONArray(proxyArray);
                for (int i = 0; i < array.length(); i++) {
                    proxies.add(array.getString(i));
                }
            } catch (JSONException e) {
                // Text that is not a JSON array is logged and leaves the list empty; nothing is
                // thrown to the caller.
                Log.e("UserDefaults", "proxyArray is not a JSON array", e);
            }
        }
        // Returns a new list on each call, so changing it does not change the stored text.
        return proxies;
    }

    /**
     * Each setter below only records its value through set(); nothing reaches storage until save()
     * is called on this same instance.
     */
    public void setASN(String ASN) {
        set("ASN", ASN);
    }

    /**
     * The parameter is a boxed Long, so null is accepted and makes save() remove the key.
     */
    public void setAdsAfterDays(Long adsAfterDays) {
        set("adsAfterDays", adsAfterDays);
    }

    public void setAllowAllAppsInSplitTunnelExcept(String allowAllAppsInSplitTunnelExcept) {
        set("allowAllAppsInSplitTunnelExcept", allowAllAppsInSplitTunnelExcept);
    }

    public void setAllowToChangeSplitTunnelSettings(boolean allowToChangeSplitTunnelSettings) {
        set("allowToChangeSplitTunnelSettings", allowToChangeSplitTunnelSettings);
    }

    /**
     * Applies to AppRepository's next request even before save(), because getBase_url reads
     * pending values first.
     */
    public void setBase_url(String base_url) {
        set("base_url", base_url);
    }

    public void setBlackListedApps(String blackListedApps) {
        set("blackListedApps", blackListedApps);
    }

    /**
     * int values are boxed to Integer and saved with putInt.
     */
    public void setConnectFullScreenAdType(int connectFullScreenAdType) {
        set("connectFullScreenAdType", connectFullScreenAdType);
    }

    public void setCountryName(String countryName) {
        set("countryName", countryName);
    }

    public void setDisallowAllAppsInSplitTunnelExcept(String disallowAllAppsInSplitTunnelExcept) {
        set("disallowAllAppsInSplitTunnelExcept", disallowAllAppsInSplitTunnelExcept);
    }

    public void setDisconnectFullScreenAdType(int disconnectFullScreenAdType) {
        set("disconnectFullScreenAdType", disconnectFullScreenAdType);
    }

    public void setDisconnectVpnSessionOnIncompleteAdd(boolean disconnectVpnSessionOnIncompleteAdd) {
        set("disconnectVpnSessionOnIncompleteAdd", disconnectVpnSessionOnIncompleteAdd);
    }

    public void setDisplayBuyPremiumScreenBannerAdd(boolean displayBuyPremiumScreenBannerAdd) {
        set("displayBuyPremiumScreenBannerAdd", displayBuyPremiumScreenBannerAdd);
    }

    public void setDisplayFaqsScreenBannerAd(boolean displayFaqsScreenBannerAd) {
        set("displayFaqsScreenBannerAd", displayFaqsScreenBannerAd);
    }

    public void setDisplayFullScreenAdOnConnect(boolean displayFullScreenAdOnConnect) {
        set("displayFullScreenAdOnConnect", displayFullScreenAdOnConnect);
    }

    public void setDisplayFullScreenAdOnCountrySelect(boolean displayFullScreenAdOnCountrySelect) {
        set("displayFullScreenAdOnCountrySelect", displayFullScreenAdOnCountrySelect);
    }

    public void setDisplayFullScreenAdd(boolean displayFullScreenAdd) {
        set("displayFullScreenAdd", displayFullScreenAdd);
    }

    public void setDisplayFullScreenAddOnDisconnect(boolean displayFullScreenAddOnDisconnect) {
        set("displayFullScreenAddOnDisconnect", displayFullScreenAddOnDisconnect);
    }

    public void setDisplayFullScreenAddOnStartup(boolean displayFullScreenAddOnStartup) {
        set("displayFullScreenAddOnStartup", displayFullScreenAddOnStartup);
    }

    public void setDisplayInfoScreenBannerAdd(boolean displayInfoScreenBannerAdd) {
        set("displayInfoScreenBannerAdd", displayInfoScreenBannerAdd);
    }

    public void setDisplayMainScreenBannerAdd(boolean displayMainScreenBannerAdd) {
        set("displayMainScreenBannerAdd", displayMainScreenBannerAdd);
    }

    public void setDisplayMenuScreenBannerAd(boolean displayMenuScreenBannerAd) {
        set("displayMenuScreenBannerAd", displayMenuScreenBannerAd);
    }

    public void setDisplayOnReOpenInterstitialAd(boolean displayOnReOpenInterstitialAd) {
        set("displayOnReOpenInterstitialAd", displayOnReOpenInterstitialAd);
    }

    public void setDisplayOnTapFaqsInterstitialAd(boolean displayOnTapFaqsInterstitialAd) {
        set("displayOnTapFaqsInterstitialAd", displayOnTapFaqsInterstitialAd);
    }

    public void setDisplayOnTapMyAccountInterstitialAd(boolean displayOnTapMyAccountInterstitialAd) {
        set("displayOnTapMyAccountInterstitialAd", displayOnTapMyAccountInterstitialAd);
    }

    public void setDisplayOnTapShareWithFriendsInterstitialAd(boolean displayOnTapShareWithFriendsInterstitialAd) {
        set("displayOnTapShareWithFriendsInterstitialAd", displayOnTapShareWithFriendsInterstitialAd);
    }

    public void setDisplayOnTapSpeedtestInterstitialAd(boolean displayOnTapSpeedtestInterstitialAd) {
        set("displayOnTapSpeedtestInterstitialAd", displayOnTapSpeedtestInterstitialAd);
    }

    public void setDisplayOnTapSplitTunnelInterstitialAd(boolean displayOnTapSplitTunnelInterstitialAd) {
        set("displayOnTapSplitTunnelInterstitialAd", displayOnTapSplitTunnelInterstitialAd);
    }

    public void setDisplayPinScreen(boolean displayPinScreen) {
        set("displayPinScreen", displayPinScreen);
    }

    public void setDisplayPinScreenBannerAd(boolean displayPinScreenBannerAd) {
        set("displayPinScreenBannerAd", displayPinScreenBannerAd);
    }

    public void setDisplayRewardAdScreen(boolean displayRewardAdScreen) {
        set("displayRewardAdScreen", displayRewardAdScreen);
    }

    public void setDisplayShareScreen(boolean displayShareScreen) {
        set("displayShareScreen", displayShareScreen);
    }

    public void setDisplayShareScreenBannerAd(boolean displayShareScreenBannerAd) {
        set("displayShareScreenBannerAd", displayShareScreenBannerAd);
    }

    public void setDisplaySpeedtestScreen(boolean displaySpeedtestScreen) {
        set("displaySpeedtestScreen", displaySpeedtestScreen);
    }

    public void setDisplaySpeedtestScreenBannerAd(boolean displaySpeedtestScreenBannerAd) {
        set("displaySpeedtestScreenBannerAd", displaySpeedtestScreenBannerAd);
    }

    public void setDisplaySplitTunnelButton(boolean displaySplitTunnelButton) {
        set("displaySplitTunnelButton", displaySplitTunnelButton);
    }

    public void setEligibleForTrial(boolean eligibleForTrial) {
        set("eligibleForTrial", eligibleForTrial);
    }

    public void setEnforceSplitTunnelPolicy(boolean enforceSplitTunnelPolicy) {
        set("enforceSplitTunnelPolicy", enforceSplitTunnelPolicy);
    }

    public void setEnforceToCompleteRewardAd(boolean enforceToCompleteRewardAd) {
        set("enforceToCompleteRewardAd", enforceToCompleteRewardAd);
    }

    public void setEnforceUserToUpdateLatestBuild(boolean enforceUserToUpdateLatestBuild) {
        set("enforceUserToUpdateLatestBuild", enforceUserToUpdateLatestBuild);
    }

    public void setExpiryDate(String expiryDate) {
        set("expiryDate", expiryDate);
    }

    public void setFirebaseAuthUId(String firebaseAuthUId) {
        set("firebaseAuthUId", firebaseAuthUId);
    }

    /**
     * As with the other Long setters, a null here removes the key on save.
     */
    public void setFirebaseDeviceID(Long firebaseDeviceID) {
        set("firebaseDeviceID", firebaseDeviceID);
    }

    public void setFirebaseToken(String firebaseToken) {
        set("firebaseToken", firebaseToken);
    }

    /**
     * Pairs with isFirstTime, whose default is true.
     */
    public void setFirstTime(boolean firstTime) {
        set("firstTime", firstTime);
    }

    public void setInAppRatePopup(Long inAppRatePopup) {
        set("inAppRatePopup", inAppRatePopup);
    }

    /**
     * A primitive long, boxed to Long and saved with putLong; unlike the Long setters, it cannot
     * pass null.
     */
    public void setInstallUnixTime(long installUnixTime) {
        set("installUnixTime", installUnixTime);
    }

    /**
     * Read back by getIntPkBrandsStatusID.
     */
    public void setIntPkBrandsStatusID(int intPkBrandsStatusID) {
        set("intPkBrandsStatusID", intPkBrandsStatusID);
    }

    public void setIntPkDeviceID(String intPkDeviceID) {
        set("intPkDeviceID", intPkDeviceID);
    }

    public void setIsFreeOrTrialOrPremium(int isFreeOrTrialOrPremium) {
        set("isFreeOrTrialOrPremium", isFreeOrTrialOrPremium);
    }

    public void setIsFullScreenFirstTimeShouldShow(boolean isFullScreenFirstTimeShouldShow) {
        set("isFullScreenFirstTimeShouldShow", isFullScreenFirstTimeShouldShow);
    }

    public void setIspDomain(String ispDomain) {
        set("ispDomain", ispDomain);
    }

    public void setKeepAliveApiCallDelayMS(int keepAliveApiCallDelayMS) {
        set("keepAliveApiCallDelayMS", keepAliveApiCallDelayMS);
    }

    public void setPopupPeriod(Long popupPeriod) {
        set("popupPeriod", popupPeriod);
    }

    /**
     * Expects the text of a JSON array of strings, which getProxyArrayList parses on each read.
     */
    public void setProxyArray(String proxyArray) {
        set("proxyArray", proxyArray);
    }

    public void setRemovalOfServer(boolean removalOfServer) {
        set("removalOfServer", removalOfServer);
    }

    /**
     * Read back by getRequestKey, whose default is "".
     */
    public void setRequestKey(String requestKey) {
        set("requestKey", requestKey);
    }

    /**
     * The parameter is Integer, not int, so null is allowed and removes the key on save.
     */
    public void setSelectedServerPositionForRemove(Integer selectedServerPositionForRemove) {
        set("selectedServerPositionForRemove", selectedServerPositionForRemove);
    }

    /**
     * Read back by getServerListForCheck.
     */
    public void setServerList(String serverList) {
        set("serverList", serverList);
    }

    public void setShowUpdatePopupIfNewBuildAvailableAtPlayStore(boolean showUpdatePopupIfNewBuildAvailableAtPlayStore) {
        set("showUpdatePopupIfNewBuildAvailableAtPlayStore", showUpdatePopupIfNewBuildAvailableAtPlayStore);
    }

    public void setSku(String sku) {
        set("sku", sku);
    }

    public void setSpeedTestScreenBrowserUrl(String speedTestScreenBrowserUrl) {
        set("speedTestScreenBrowserUrl", speedTestScreenBrowserUrl);
    }

    public void setStartupFullScreenAdType(int startupFullScreenAdType) {
        set("startupFullScreenAdType", startupFullScreenAdType);
    }

    public void setTapDelayOfPinScreenButtonMillis(int tapDelayOfPinScreenButtonMillis) {
        set("tapDelayOfPinScreenButtonMillis", tapDelayOfPinScreenButtonMillis);
    }

    public void setTapDelayOfShareScreenButtonMillis(int tapDelayOfShareScreenButtonMillis) {
        set("tapDelayOfShareScreenButtonMillis", tapDelayOfShareScreenButtonMillis);
    }

    public void setTapDelayOfSpeedtestScreenButtonMillis(int tapDelayOfSpeedtestScreenButtonMillis) {
        set("tapDelayOfSpeedtestScreenButtonMillis", tapDelayOfSpeedtestScreenButtonMillis);
    }

    public void setUseSsOnly(boolean useSsOnly) {
        set("useSsOnly", useSsOnly);
    }

    public void setUserObj(String userObj) {
        set("userObj", userObj);
    }

    public void setUserRequestSourceIPv4(String userRequestSourceIPv4) {
        set("userRequestSourceIPv4", userRequestSourceIPv4);
    }

    /**
     * Stored as a Long, which matches the Long cast in getVersionCode.
     */
    public void setVersionCode(long versionCode) {
        set("versionCode", versionCode);
    }
}
