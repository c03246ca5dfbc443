/*
 * Runs the startup screen: it settles which API base URL to use, calls the init endpoint, stores
 * the settings that come back, and opens the next screen. onCreate prepares local state and,
 * through setupViewModels, registers the init-response observer before any request can be made.
 * onStart makes sure a Firebase user exists, which leads to getBaseURL and then setConnector;
 * setConnector either jumps straight to a connected screen or calls getDetailFromInitAPI. The
 * observer either saves the response and leaves through gotoPostSplashPage, or calls retryBaseURL,
 * whose rising retryCount moves getBaseURL from the hard-coded proxy to Firestore and finally to
 * the retry button. State is shared through the userDefaults field, several short-lived
 * UserDefaults instances, retryCount, and the Application flags isOpenConnect and isConnected.
 */
package app.java.activity;

import android.app.Dialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.java.Application;
import app.java.ang.api.repository.AppRepository;
import app.java.ang.viewmodel.SplashViewModel;
import app.java.ang.viewmodel.ViewModelProviderFactory;
import app.java.model.CommonRequestModel;
import app.java.requestHandler.ApiUtils;
import app.java.service.OpenVpnService;
import app.java.viewModels.GetInitViewModel;
import app.java.vpn.R;
import app.java.vpn.databinding.ActivitySplashBinding;
import app.openconnect.core.VPNConnector;
import app.utils.StringChecker;
import app.utils.UserDefaults;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * setConnector reads its isRunning LiveData to choose between the connected screen and an init
     * call. setupViewModels starts its broadcast listening, and the running branch in setConnector
     * stops it before leaving.
     */
    SplashViewModel splashViewModel;
    /**
     * getDetailFromInitAPI sends the init request through this model. The answer comes back only
     * through the observer that getInitObserveViewModel attaches in setupViewModels.
     */
    GetInitViewModel getInitViewModel;
    private ActivitySplashBinding binding;

    private FirebaseAuth mAuth;
    private FirebaseAnalytics mFirebaseAnalytics;
    FirebaseDatabase firebaseDatabase;
    private View view;
    /**
     * Set only in the isOpenConnect branch of setConnector, so it stays null on the other path;
     * onPause stops its dialog and unbinds it when it is set.
     */
    private VPNConnector mConn;
    /**
     * Number of failed init attempts, raised only by retryBaseURL here. getBaseURL reads it: below
     * 3 it uses the hard-coded proxy, at exactly 3 it asks Firestore, and above 3 it shows the
     * retry button.
     */
    int retryCount = 0;
    /**
     * The activity's own settings instance, created in onCreate. Several methods build separate
     * UserDefaults objects and save through those, so values can be written by one instance and
     * read by another.
     */
    UserDefaults userDefaults;
    /**
     * Holds the "extra_key" string from the launching intent's extras, or stays null when the
     * intent has no extras.
     */
    private String link;
    private Dialog dialogError;

    /**
     * Sets up the layout, Firebase handles and local settings, then starts the FCM token fetch.
     * Loading the base URL and calling init start from onStart, not from here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySplashBinding.inflate(getLayoutInflater());
        view = binding.getRoot();
        setContentView(view);
        Window window = this.getWindow();

        userDefaults = new UserDefaults(getApplicationContext());

        mAuth = FirebaseAuth.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseDatabase.getReference("Urls");
        FirebaseFirestore.getInstance();

        // The launch time in milliseconds goes into the "splash_started" analytics event. The same
        // Bundle pattern tags every later event in this class.
        long currentTimeMillis = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        bundle.putLong("currentTimeMillis", currentTimeMillis);
        mFirebaseAnalytics.logEvent("splash_started", bundle);

        // Must run before onStart reaches getBaseURL: the init response is delivered only to the
        // observer registered here, and a response with no observer would not be handled.
        setupViewModels();


        // When the installed versionCode differs from the stored one, the saved base URL and proxy
        // list are cleared, so a new build does not reuse a URL saved by an earlier one.
        try {
            Context context = getApplicationContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is an int and is widened to long to match the stored value. On first run
            // the stored code differs, so the clear-and-store branch runs as well.
            long verCode = pInfo.versionCode;

            // The hourly proxy pick below runs after this step, so it can set a base URL again
            // right after it was cleared here, using the list held by Application's defaults.
            if (verCode != userDefaults.getVersionCode()) {
                userDefaults.setBase_url("");
                userDefaults.setProxyArray("");
                userDefaults.setVersionCode(verCode);
                userDefaults.save();
            }

            Log.wtf("-this", "121 Version code  : " + verCode);
        } catch (PackageManager.NameNotFoundException e) {
            // handle exception
            e.printStackTrace();
            Log.wtf("-this", "121 Version code Exception  : " + e.getMessage());
        }

        // pick the proxy for the current hour
        int currentHourIn24Format = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Log.wtf("-this", "132 currentHourIn24Format  : " + currentHourIn24Format);
        // Uses the current hour (0–23) as an index into the proxy list. With a 24-entry list at
        // hour 14, entry 14 becomes the base URL. With a 10-entry list at hour 14 the size check
        // fails and the stored URL is kept. An empty list also changes nothing.
        if (Application.getInstance().defaults.getProxyArrayList().size() > 0) {
            if (Application.getInstance().defaults.getProxyArrayList().size() > currentHourIn24Format) {
                userDefaults.setBase_url(Application.getInstance().defaults.getProxyArrayList().get(currentHourIn24Format));
                userDefaults.save();
            }
        }

        // Both getIntent() and its extras are checked first, because a launch with no extras would
        // make getString fail on null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            link = getIntent().getExtras().getString("extra_key");
            getIntent().getExtras().clear();
        }

        // Status bar setup. The translucent flag is cleared and system-bar drawing is enabled so
        // that setStatusBarColor takes effect; each step is guarded by the API level that
        // introduced it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }


        // Shown only by emptyBaseURL. A tap goes straight to Firestore through
        // getBaseURLFromFirebase and does not touch retryCount, so this path can run any number of
        // times.
        binding.tvRetry.setOnClickListener(view -> {
            binding.pbar.setVisibility(View.VISIBLE);
            binding.tvRetry.setVisibility(View.GONE);
            getBaseURLFromFirebase();
        });

        // Below Lollipop the security provider is updated through Application before any network
        // call is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Application.getInstance().updateAndroidSecurityProvider(this);
        }

        // On first run, stores a numeric device ID and the install time in seconds. The first-time
        // flag is cleared later, in onStart or setConnector, not here.
        if (userDefaults.isFirstTime()) {
            long tsLong = System.currentTimeMillis();
            long installUnixTime = tsLong / 1000;
            // Joins three decimal parts into one number: a random 0–30, the millisecond clock, and
            // a random 40–70. For example, 12, a 13-digit time T and 45 give the digits 12T45,
            // which is at most 17 digits and within long range.
            Long firebaseDeviceID = Long.valueOf("" + new Random().nextInt(31) + tsLong + (new Random().nextInt(31) + 40));
            userDefaults.setFirebaseDeviceID(firebaseDeviceID);
            userDefaults.setInstallUnixTime(installUnixTime);
            userDefaults.save();
        }

        ApiUtils apiUtils = new ApiUtils();
        // Shows the version string from ApiUtils.getAppVersion, the same value that is later sent
        // as both appVersion and versionCode in the init request.
        binding.tvVersion.setText("Version : " + apiUtils.getAppVersion(this));
        getFirebaseToken();
    }

    /**
     * Stops the connector's dialog and unbinds it before the activity pauses. Nothing happens when
     * setConnector took the non-OpenConnect path and left mConn null.
     */
    @Override
    protected void onPause() {
        if (mConn != null) {
            mConn.stopActiveDialog();
            mConn.unbind();
        }
        super.onPause();
    }


    /**
     * Runs each time the activity becomes visible, so a return to this screen starts the base URL
     * and init chain again. With no Firebase user, the chain begins only after anonymous sign-in
     * succeeds.
     */
    @Override
    public void onStart() {
        super.onStart();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser == null) {
            Log.wtf("-this", "Null User");
            signInAnonymously();
        } else {
            // An existing user goes straight to getBaseURL; the uid is stored after that call
            // starts. When the uid is non-empty, the first-time flag is also cleared through this
            // separate settings instance.
            getBaseURL();

            UserDefaults defaults = new UserDefaults(getApplicationContext());
            if (!StringChecker.isEmpty(currentUser.getUid())) {
                defaults.setFirebaseAuthUId(currentUser.getUid());
                defaults.save();
                if (defaults.isFirstTime()) {
                    defaults.setFirstTime(false);
                    defaults.save();
                }
            }
        }

        // This token request only logs a failure. The token itself is stored by getFirebaseToken,
        // called from onCreate.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.wtf("-fcm", "FCM registration token failed", task.getException());
                        }
                    }
                });
    }


    /**
     * Creates both view models. GetInitViewModel uses the default provider. SplashViewModel needs
     * a factory because it takes the Application and an AppRepository. The init observer is
     * attached before either model is used.
     */
    public void setupViewModels() {
        getInitViewModel = new ViewModelProvider(this).get(GetInitViewModel.class);
        getInitObserveViewModel(getInitViewModel);

        AppRepository appRepository = new AppRepository();
        ViewModelProviderFactory viewModelProviderFactory = new ViewModelProviderFactory(getApplication(), appRepository);

        splashViewModel = new ViewModelProvider(this, viewModelProviderFactory).get(SplashViewModel.class);
        // Starts the listening that feeds isRunning. setConnector observes it, and the
        // connected-screen branch stops it again.
        splashViewModel.startListenBroadcast();
    }

    /**
     * Callbacks are tied to this activity, so they are not delivered after it is destroyed. Only a
     * successful sign-in stores the uid and continues to getBaseURL; on failure this method does
     * nothing more.
     */
    private void signInAnonymously() {
        mAuth.signInAnonymously().addOnCompleteListener(SplashActivity.this, task -> {
            if (task.isSuccessful()) {
                // Sign in success: store the signed-in user's uid
                FirebaseUser user = mAuth.getCurrentUser();

                UserDefaults defaults = new UserDefaults(getApplicationContext());
                if (!StringChecker.isEmpty(user.getUid())) {
                    defaults.setFirebaseAuthUId(user.getUid());
                    defaults.save();
                }

                getBaseURL();
            }
        });
    }

    /**
     * Chooses where the base URL comes from, then continues to setConnector. A stored non-empty
     * URL is used as it is. When it is empty, retryCount decides: 0–2 saves the hard-coded proxy,
     * 3 hands over to Firestore, and 4 or more shows the retry button. Example: a first init
     * failure makes the count 1 and loads the hard-coded proxy; the third failure makes it 3 and
     * asks Firestore; a fourth makes it 4 and shows the retry button.
     */
    private void getBaseURL() {
        Log.wtf("-thisRand", "getBaseURL called: " + retryCount);
        if (StringChecker.isEmpty(userDefaults.getBase_url())) {
            if (retryCount >= 3) {
                if (retryCount == 3) {
                    getBaseURLFromFirebase();
                } else {
                    emptyBaseURL();
                }
                // The Firestore and retry-button branches return here. setConnector is then
                // reached only through the Firestore callback, or not at all.
                return;
            }
            // The hard-coded proxy is saved together with a fixed request key, so the init request
            // built later carries a key that matches this URL source.
            userDefaults.setBase_url(userDefaults.getHardCodedProxy());
            userDefaults.setRequestKey("REQUEST_KEY_PLACEHOLDER");
            userDefaults.save();
        }

        setConnector();
    }

    /**
     * After a failed init: counts one try and drops the stored base URL, so that getBaseURL picks
     * the next source for it.
     */
    private void retryBaseURL() {
        retryCount++;
        userDefaults.setBase_url("");
        userDefaults.save();
        // With the URL just cleared, getBaseURL always takes its empty-URL branch, so only the new
        // count decides the next source.
        getBaseURL();
    }

    /**
     * Reads base_url and requestKey from the "vezcoreAPI" document named by the flavour string
     * resource. Both values are saved before setConnector runs. A missing document or a failed
     * read logs, sends analytics and shows the retry button.
     */
    private void getBaseURLFromFirebase() {

        // Logged before the Firestore read, so every attempt shows up in analytics, whether it is
        // reached from getBaseURL, getConfigs or the retry button.
        long currentTimeMillis = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        bundle.putLong("currentTimeMillis", currentTimeMillis);
        mFirebaseAnalytics.logEvent("base_url_from_firebase_called", bundle);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Separate settings instance, captured for the callback; the URL and key are written
        // through it rather than through the userDefaults field.
        final UserDefaults defaults = new UserDefaults(this.getApplicationContext());

        DocumentReference documentReference = db.collection("vezcoreAPI").document(getString(R.string.flavour));
        documentReference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    // A successful read can still find no document. That case is reported the same
                    // way as a failed read, with an empty firebase_url and success false.
                    if (document.exists()) {
                        Log.wtf("-fire", "DocumentSnapshot base_url: " + document.getString("base_url"));

                        String base_url = document.getString("base_url");
                        String requestKey = document.getString("requestKey");
                        defaults.setRequestKey(requestKey);
                        defaults.setBase_url(base_url);
                        defaults.save();

                        long currentTimeMillis = System.currentTimeMillis();
                        Bundle bundle = new Bundle();
                        bundle.putLong("currentTimeMillis", currentTimeMillis);
                        bundle.putString("firebase_url", base_url);
                        bundle.putBoolean("success", true);
                        mFirebaseAnalytics.logEvent("firebase_response", bundle);

                        // The only path out of this method that continues toward init; both
                        // failure branches end in emptyBaseURL.
                        setConnector();
                    } else {
                        Log.wtf("-fire", "No such document");
                        long currentTimeMillis = System.currentTimeMillis();
                        Bundle bundle = new Bundle();
                        bundle.putLong("currentTimeMillis", currentTimeMillis);
                        bundle.putString("firebase_url", "");
                        bundle.putBoolean("success", false);
                        mFirebaseAnalytics.logEvent("firebase_response", bundle);
                        // emptyBaseURL clears the saved URL and proxy list and swaps the progress
                        // bar for the retry button.
                        emptyBaseURL();
                    }
                } else {
                    Log.wtf("-fire", "get failed with ", task.getException());
                    long currentTimeMillis = System.currentTimeMillis();
                    Bundle bundle = new Bundle();
                    bundle.putLong("currentTimeMillis", currentTimeMillis);
                    bundle.putString("firebase_url", "");
                    bundle.putBoolean("success", false);
                    mFirebaseAnalytics.logEvent("firebase_response", bundle);
                    emptyBaseURL();
                }
            }
        });
    }

    /**
     * Starts two independent Firestore reads for rating and ad settings, then decides at once
     * between Firestore and setConnector based on the stored URL. That decision does not wait for
     * either read, so the config values may be saved after init has started.
     */
    private void getConfigs() {
        Log.wtf("-fire", "getConfigs called");
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        final UserDefaults defaults = new UserDefaults(this.getApplicationContext());

        DocumentReference docRef = db.collection("configurations").document("rateUsConfigs");
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        // Both values come from getLong and are saved only when the rateUsConfigs
                        // document exists; a failed read or a missing document only logs.
                        defaults.setPopupPeriod(document.getLong("repeatInAppRatePopupDaysDelay"));
                        defaults.setInAppRatePopup(document.getLong("showInAppRatePopupToFreshUserAfterDays"));
                        defaults.save();
                    } else {
                        Log.wtf("-fire", "No such document");
                    }
                } else {
                    Log.wtf("-fire", "get failed with ", task.getException());
                }
            }
        });

        // Same pattern as the first read: the ad delay is saved only when globalAdsConfigs exists.
        DocumentReference docRef2 = db.collection("configurations").document("globalAdsConfigs");
        docRef2.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.wtf("-fire", "DocumentSnapshot data 3: " + document.getLong("maxDaysDelayForDisplayAdsForFreshUser"));
                        defaults.setAdsAfterDays(document.getLong("maxDaysDelayForDisplayAdsForFreshUser"));
                        defaults.save();
                    } else {
                        Log.wtf("-fire", "No such document");
                    }
                } else {
                    Log.wtf("-fire", "get failed with ", task.getException());
                }
            }
        });

        // Checked right after the two reads are started, not in their callbacks, so this branch
        // does not depend on whether they succeed.
        if (StringChecker.isEmpty(defaults.getBase_url())) {
            getBaseURLFromFirebase();
        } else {
            setConnector();
        }
    }

    /**
     * Builds the init request from stored settings and device data, shows the progress bar, and
     * sends it. It returns nothing; the result arrives later in the observer set up by
     * getInitObserveViewModel.
     */
    private void getDetailFromInitAPI() {
        Log.wtf("-this", "260 Splash getDetailFromInitAPI called");
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        ApiUtils apiUtils = new ApiUtils();

        CommonRequestModel commonRequestModel = new CommonRequestModel();
        commonRequestModel.setAction("init");
        // The key stored with the current base URL, either the fixed one saved by getBaseURL or
        // the one read from Firestore.
        commonRequestModel.setRequestKey(defaults.getRequestKey());
        commonRequestModel.setDeviceID(apiUtils.getDeviceID(getApplicationContext()));
        // The brandName resource is lowercased before sending.
        commonRequestModel.setBrandName(getString(R.string.brandName).toLowerCase());
        commonRequestModel.setDeviceType(apiUtils.getDeviceType());
        commonRequestModel.setDevicePlatform(apiUtils.getDevicePlatform());
        commonRequestModel.setDeviceVersion(apiUtils.getDeviceVersion());
        commonRequestModel.setAppVersion(apiUtils.getAppVersion(getApplicationContext()));
        commonRequestModel.setIntPkBrandsStatusID(defaults.getIntPkBrandsStatusID());
        // Filled with the same getAppVersion value as appVersion above.
        commonRequestModel.setVersionCode(apiUtils.getAppVersion(getApplicationContext()));
        commonRequestModel.setBrandCode(apiUtils.getBrandCode());

        binding.pbar.setVisibility(View.VISIBLE);

        long currentTimeMillis = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        bundle.putLong("currentTimeMillis", currentTimeMillis);
        mFirebaseAnalytics.logEvent("init_called", bundle);

        // Asynchronous: the LiveData observed in getInitObserveViewModel receives the outcome, and
        // any retry starts from there.
        getInitViewModel.getInit(commonRequestModel);

    }

    /**
     * Handles the init response. A 200 with a body saves the returned settings and leaves the
     * splash. Every other outcome logs analytics and retries through retryBaseURL, which counts the
     * try: an error, a null response, a non-200 code, or a read or parse exception. A 200 with a
     * null body does neither.
     */
    private void getInitObserveViewModel(@NonNull GetInitViewModel viewModel) {
        // Observed with this activity as lifecycle owner, so responses are delivered only while it
        // is started and the observer is removed when it is destroyed.
        viewModel.getResponse().observe(this, response -> {
            if (response != null) {
                // Only SUCCESS and ERROR are handled; any other status value leaves the switch
                // with no action and no retry.
                switch (response.status) {
                    case SUCCESS:
                        // The payload is cast to a Retrofit Response here and again below, so a
                        // SUCCESS payload of any other type would throw at this cast.
                        Log.wtf("-this", "Get Init Response Code : " + ((Response) response.data).code());
                        if (((Response) response.data).code() == 200) {
                            try {
                                Response<ResponseBody> data = (Response<ResponseBody>) response.data;

                                if (data.body() != null) {
                                    // string() reads the whole body stream, so the text is read
                                    // once and reused for logging and parsing.
                                    String jsonRespStr = data.body().string();
                                    // The raw body is logged only when the flavour resource equals
                                    // "development", ignoring case.
                                    if (getString(R.string.flavour).equalsIgnoreCase("development")) {
                                        Log.wtf("-this", "Get init response body: " + jsonRespStr);
                                    }
                                    JSONObject jObj = new JSONObject(jsonRespStr);

                                    UserDefaults defaults = new UserDefaults(getApplicationContext());

                                    defaults.setIsFullScreenFirstTimeShouldShow(false);

                                    // Most keys below are optional: each value is stored only when
                                    // its key is present, and an absent key keeps the old stored
                                    // value. initPoolsArray is the exception, because getJSONArray
                                    // throws when it is missing.
                                    if (jObj.has("intPkBrandsStatusID")) {
                                        int intPkBrandsStatusID = jObj.getInt("intPkBrandsStatusID");
                                        defaults.setIntPkBrandsStatusID(intPkBrandsStatusID);
                                    }

                                    // Compares the stored check list with the new initPoolsArray
                                    // text. Stored "[a,b]" with new "[a,c]" clears the selected
                                    // removal position and sets removal to false. An equal list
                                    // sets removal to true instead. An empty stored list skips
                                    // both branches.
                                    if (!defaults.getServerListForCheck().isEmpty() && !defaults.getServerListForCheck().equalsIgnoreCase(jObj.getJSONArray("initPoolsArray").toString())) {
                                        defaults.setSelectedServerPositionForRemove(null);
                                        defaults.setRemovalOfServer(false);
                                    }

                                    if (!defaults.getServerListForCheck().isEmpty() && defaults.getServerListForCheck().equalsIgnoreCase(jObj.getJSONArray("initPoolsArray").toString())) {
                                        defaults.setRemovalOfServer(true);
                                    }

                                    // A missing initPoolsArray throws JSONException here or in the
                                    // checks above; the catch below then logs it and retries.
                                    defaults.setServerList(jObj.getJSONArray("initPoolsArray").toString());

                                    if (jObj.has("userObj")) {
                                        defaults.setUserObj(jObj.getString("userObj"));
                                    }

                                    if (jObj.has("expiryDate")) {
                                        defaults.setExpiryDate(jObj.getString("expiryDate"));
                                    }

                                    if (jObj.has("isEligibleForTrial")) {
                                        defaults.setEligibleForTrial(jObj.getBoolean("isEligibleForTrial"));
                                    }

                                    if (jObj.has("displayMainScreenBannerAdd")) {
                                        defaults.setDisplayMainScreenBannerAdd(jObj.getBoolean("displayMainScreenBannerAdd"));
                                    }

                                    if (jObj.has("displayFullScreenAddOnStartup")) {
                                        defaults.setDisplayFullScreenAddOnStartup(jObj.getBoolean("displayFullScreenAddOnStartup"));
                                    }

                                    if (jObj.has("displayFullScreenAddOnDisconnect")) {
                                        defaults.setDisplayFullScreenAddOnDisconnect(jObj.getBoolean("displayFullScreenAddOnDisconnect"));
                                    }

                                    if (jObj.has("startupFullScreenAdType")) {
                                        defaults.setStartupFullScreenAdType(jObj.getInt("startupFullScreenAdType"));
                                    }

                                    if (jObj.has("disconnectFullScreenAdType")) {
                                        defaults.setDisconnectFullScreenAdType(jObj.getInt("disconnectFullScreenAdType"));
                                    }

                                    // Value 3 is the case in which gotoPostSplashPage and
                                    // gotoConnectedPage open PremiumConnectActivity. Only then is
                                    // the SKU taken from purchaseObj.productID; every other path
                                    // stores an empty SKU.
                                    if (jObj.has("isFreeOrTrialOrPremium")) {
                                        int isFreeOrTrialOrPremium = jObj.getInt("isFreeOrTrialOrPremium");
                                        defaults.setIsFreeOrTrialOrPremium(isFreeOrTrialOrPremium);

                                        if (isFreeOrTrialOrPremium == 3) {
                                            if (jObj.has("purchaseObj")) {
                                                // Read with get and cast, so purchaseObj is expected
                                                // to be a JSON object and not a string.
                                                JSONObject purchaseObj = (JSONObject) jObj.get("purchaseObj");
                                                if (purchaseObj.has("productID")) {
                                                    defaults.setSku(purchaseObj.getString("productID"));
                                                } else {
                                                    defaults.setSku("");
                                                }
                                            } else {
                                                defaults.setSku("");
                                            }
                                        } else {
                                            defaults.setSku("");
                                        }
                                    } else {
                                        defaults.setSku("");
                                    }

                                    if (jObj.has("displayMenuScreenBannerAd")) {
                                        defaults.setDisplayMenuScreenBannerAd(jObj.getBoolean("displayMenuScreenBannerAd"));
                                    }

                                    if (jObj.has("displayOnTapMyAccountInterstitialAd")) {
                                        defaults.setDisplayOnTapMyAccountInterstitialAd(jObj.getBoolean("displayOnTapMyAccountInterstitialAd"));
                                    }

                                    if (jObj.has("displayOnTapFaqsInterstitialAd")) {
                                        defaults.setDisplayOnTapFaqsInterstitialAd(jObj.getBoolean("displayOnTapFaqsInterstitialAd"));
                                    }

                                    if (jObj.has("displayOnTapSpeedtestInterstitialAd")) {
                                        defaults.setDisplayOnTapSpeedtestInterstitialAd(jObj.getBoolean("displayOnTapSpeedtestInterstitialAd"));
                                    }

                                    if (jObj.has("displayOnTapShareWithFriendsInterstitialAd")) {
                                        defaults.setDisplayOnTapShareWithFriendsInterstitialAd(jObj.getBoolean("displayOnTapShareWithFriendsInterstitialAd"));
                                    }

                                    if (jObj.has("displayOnTapSplitTunnelInterstitialAd")) {
                                        defaults.setDisplayOnTapSplitTunnelInterstitialAd(jObj.getBoolean("displayOnTapSplitTunnelInterstitialAd"));
                                    }

                                    if (jObj.has("displayInfoScreenBannerAdd")) {
                                        defaults.setDisplayInfoScreenBannerAdd(jObj.getBoolean("displayInfoScreenBannerAdd"));
                                    }

                                    if (jObj.has("displayBuyPremiumScreenBannerAdd")) {
                                        defaults.setDisplayBuyPremiumScreenBannerAdd(jObj.getBoolean("displayBuyPremiumScreenBannerAdd"));
                                    }

                                    if (jObj.has("displayFullScreenAdd")) {
                                        defaults.setDisplayFullScreenAdd(jObj.getBoolean("displayFullScreenAdd"));
                                    }

                                    if (jObj.has("disconnectVpnSessionOnIncompleteAdd")) {
                                        defaults.setDisconnectVpnSessionOnIncompleteAdd(jObj.getBoolean("disconnectVpnSessionOnIncompleteAdd"));
                                    }

                                    if (jObj.has("intPkDeviceID")) {
                                        // Read as an int and stored as its decimal string.
                                        defaults.setIntPkDeviceID(jObj.getInt("intPkDeviceID") + "");
                                    }

                                    if (jObj.has("displayPinScreen")) {
                                        defaults.setDisplayPinScreen(jObj.getBoolean("displayPinScreen"));
                                    }

                                    if (jObj.has("displayShareScreen")) {
                                        defaults.setDisplayShareScreen(jObj.getBoolean("displayShareScreen"));
                                    }

                                    if (jObj.has("displaySpeedtestScreen")) {
                                        defaults.setDisplaySpeedtestScreen(jObj.getBoolean("displaySpeedtestScreen"));
                                    }

                                    if (jObj.has("displayPinScreenBannerAd")) {
                                        defaults.setDisplayPinScreenBannerAd(jObj.getBoolean("displayPinScreenBannerAd"));
                                    }

                                    if (jObj.has("displayShareScreenBannerAd")) {
                                        defaults.setDisplayShareScreenBannerAd(jObj.getBoolean("displayShareScreenBannerAd"));
                                    }

                                    if (jObj.has("displaySpeedtestScreenBannerAd")) {
                                        defaults.setDisplaySpeedtestScreenBannerAd(jObj.getBoolean("displaySpeedtestScreenBannerAd"));
                                    }

                                    if (jObj.has("tapDelayOfPinScreenButtonMillis")) {
                                        defaults.setTapDelayOfPinScreenButtonMillis(jObj.getInt("tapDelayOfPinScreenButtonMillis"));
                                    }

                                    if (jObj.has("tapDelayOfShareScreenButtonMillis")) {
                                        defaults.setTapDelayOfShareScreenButtonMillis(jObj.getInt("tapDelayOfShareScreenButtonMillis"));
                                    }

                                    if (jObj.has("tapDelayOfSpeedtestScreenButtonMillis")) {
                                        defaults.setTapDelayOfSpeedtestScreenButtonMillis(jObj.getInt("tapDelayOfSpeedtestScreenButtonMillis"));
                                    }

                                    if (jObj.has("speedTestScreenBrowserUrl")) {
                                        defaults.setSpeedTestScreenBrowserUrl(jObj.getString("speedTestScreenBrowserUrl"));
                                    }

                                    if (jObj.has("displayRewardAdScreen")) {
                                        defaults.setDisplayRewardAdScreen(jObj.getBoolean("displayRewardAdScreen"));
                                    }

                                    if (jObj.has("enforceToCompleteRewardAd")) {
                                        defaults.setEnforceToCompleteRewardAd(jObj.getBoolean("enforceToCompleteRewardAd"));
                                    }

                                    if (jObj.has("displayFullScreenAdOnCountrySelect")) {
                                        defaults.setDisplayFullScreenAdOnCountrySelect(jObj.getBoolean("displayFullScreenAdOnCountrySelect"));
                                    }

                                    if (jObj.has("displayFullScreenAdOnConnect")) {
                                        defaults.setDisplayFullScreenAdOnConnect(jObj.getBoolean("displayFullScreenAdOnConnect"));
                                    }

                                    if (jObj.has("displayOnReOpenInterstitialAd")) {
                                        defaults.setDisplayOnReOpenInterstitialAd(jObj.getBoolean("displayOnReOpenInterstitialAd"));
                                    }

                                    if (jObj.has("connectFullScreenAdType")) {
                                        defaults.setConnectFullScreenAdType(jObj.getInt("connectFullScreenAdType"));
                                    }

                                    if (jObj.has("displaySplitTunnelButton")) {
                                        defaults.setDisplaySplitTunnelButton(jObj.getBoolean("displaySplitTunnelButton"));
                                    }

                                    if (jObj.has("displayFaqsScreenBannerAd")) {
                                        defaults.setDisplayFaqsScreenBannerAd(jObj.getBoolean("displayFaqsScreenBannerAd"));
                                    }

                                    // Settings nested under splitTunnelPolicy. Each inner key is
                                    // optional like the top-level ones, but getJSONObject requires
                                    // the value itself to be an object.
                                    if (jObj.has("splitTunnelPolicy")) {
                                        JSONObject splitTunnelPolicy = jObj.getJSONObject("splitTunnelPolicy");

                                        if (splitTunnelPolicy.has("allowToChangeSplitTunnelSettings")) {
                                            defaults.setAllowToChangeSplitTunnelSettings(splitTunnelPolicy.getBoolean("allowToChangeSplitTunnelSettings"));
                                        }

                                        if (splitTunnelPolicy.has("enforceSplitTunnelPolicy")) {
                                            defaults.setEnforceSplitTunnelPolicy(splitTunnelPolicy.getBoolean("enforceSplitTunnelPolicy"));
                                        }

                                        if (splitTunnelPolicy.has("allowAllAppsInSplitTunnelExcept")) {
                                            defaults.setAllowAllAppsInSplitTunnelExcept(splitTunnelPolicy.getJSONArray("allowAllAppsInSplitTunnelExcept").toString());
                                        }

                                        if (splitTunnelPolicy.has("disallowAllAppsInSplitTunnelExcept")) {
                                            defaults.setDisallowAllAppsInSplitTunnelExcept(splitTunnelPolicy.getJSONArray("disallowAllAppsInSplitTunnelExcept").toString());
                                        }

                                        if (splitTunnelPolicy.has("blackListedApps")) {
                                            defaults.setBlackListedApps(splitTunnelPolicy.getJSONArray("blackListedApps").toString());
                                        }

                                        // Runs after the top-level displaySplitTunnelButton step,
                                        // so the nested value wins when both are present.
                                        if (splitTunnelPolicy.has("displaySplitTunnelButton")) {
                                            defaults.setDisplaySplitTunnelButton(splitTunnelPolicy.getBoolean("displaySplitTunnelButton"));
                                        }

                                        // The top-level keepAliveApiCallDelayMS step below runs
                                        // later and always writes a value, so whatever is stored
                                        // here is replaced, with 4500 when the top-level key is
                                        // absent.
                                        if (splitTunnelPolicy.has("keepAliveApiCallDelayMS")) {
                                            defaults.setKeepAliveApiCallDelayMS(splitTunnelPolicy.getInt("keepAliveApiCallDelayMS"));
                                        }
                                    }

                                    // Saves the new proxy list, then makes the current hour's
                                    // entry the base URL, as in onCreate, reading the list held by
                                    // Application's defaults. At hour 9, a list with more than 9
                                    // entries gives entry 9.
                                    if (jObj.has("proxyArray")) {
                                        defaults.setProxyArray(jObj.getJSONArray("proxyArray").toString());
                                        int currentHourIn24Format = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                                        if (Application.getInstance().defaults.getProxyArrayList().size() > 0) {
                                            if (Application.getInstance().defaults.getProxyArrayList().size() > currentHourIn24Format) {
                                                defaults.setBase_url(Application.getInstance().defaults.getProxyArrayList().get(currentHourIn24Format));
                                            }
                                        }
                                    }

                                    // Always writes a value: the server's delay when it is
                                    // present, otherwise 4500.
                                    if (jObj.has("keepAliveApiCallDelayMS")) {
                                        defaults.setKeepAliveApiCallDelayMS(jObj.getInt("keepAliveApiCallDelayMS"));
                                    } else {
                                        defaults.setKeepAliveApiCallDelayMS(4500);
                                    }

                                    if (jObj.has("userRequestSourceIPv4")) {
                                        defaults.setUserRequestSourceIPv4(jObj.getString("userRequestSourceIPv4"));
                                    }

                                    if (jObj.has("useSsOnly")) {
                                        defaults.setUseSsOnly(jObj.getBoolean("useSsOnly"));
                                    }

                                    if (jObj.has("showUpdatePopupIfNewBuildAvailableAtPlayStore")) {
                                        defaults.setShowUpdatePopupIfNewBuildAvailableAtPlayStore(jObj.getBoolean("showUpdatePopupIfNewBuildAvailableAtPlayStore"));
                                    }

                                    if (jObj.has("enforceUserToUpdateLatestBuild")) {
                                        defaults.setEnforceUserToUpdateLatestBuild(jObj.getBoolean("enforceUserToUpdateLatestBuild"));
                                    }

                                    if (jObj.has("ispDomain")) {
                                        defaults.setIspDomain(jObj.getString("ispDomain"));
                                    }

                                    if (jObj.has("ASN")) {
                                        defaults.setASN(jObj.getString("ASN"));
                                    }

                                    if (jObj.has("countryName")) {
                                        defaults.setCountryName(jObj.getString("countryName"));
                                    }

                                    // A single save commits all the fields set above through this
                                    // instance.
                                    defaults.save();

                                    long currentTimeMillis = System.currentTimeMillis();
                                    Bundle bundle = new Bundle();
                                    bundle.putLong("currentTimeMillis", currentTimeMillis);
                                    bundle.putString("init_url", defaults.getBase_url());
                                    bundle.putBoolean("success", true);
                                    bundle.putString("error", "");
                                    // The list size is sent as a float; every failure event below
                                    // sends 0 for it.
                                    bundle.putFloat("proxy_list_size", defaults.getProxyArrayList().size());
                                    mFirebaseAnalytics.logEvent("init_response", bundle);

                                    // Leaves only after the save and the success event, so the
                                    // next screen reads the new settings.
                                    gotoPostSplashPage();
                                }
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                                Log.wtf("-this", "650 Exception " + e.getMessage());

                                long currentTimeMillis = System.currentTimeMillis();
                                Bundle bundle = new Bundle();
                                bundle.putLong("currentTimeMillis", currentTimeMillis);
                                // Failure events report the URL held by the userDefaults field,
                                // which is the URL that retryBaseURL clears next.
                                bundle.putString("init_url", userDefaults.getBase_url());
                                bundle.putBoolean("success", false);
                                bundle.putString("error", e.getMessage());
                                bundle.putFloat("proxy_list_size", 0);
                                mFirebaseAnalytics.logEvent("init_response", bundle);

                                // Retries go through the main looper, so retryBaseURL runs after
                                // this observer callback returns rather than inside it.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        retryBaseURL();
                                    }
                                });
                            }

                        } else {
                            // Any code other than 200 is reported with the fixed error text "Json
                            // parsing error" and then retried the same deferred way.
                            long currentTimeMillis = System.currentTimeMillis();
                            Bundle bundle = new Bundle();
                            bundle.putLong("currentTimeMillis", currentTimeMillis);
                            bundle.putString("init_url", userDefaults.getBase_url());
                            bundle.putBoolean("success", false);
                            bundle.putString("error", "Json parsing error");
                            bundle.putFloat("proxy_list_size", 0);
                            mFirebaseAnalytics.logEvent("init_response", bundle);

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    retryBaseURL();
                                }
                            });
                        }
                        break;
                    // The error's message is read directly, so this branch expects response.error
                    // to be set for ERROR responses.
                    case ERROR:
                        long currentTimeMillis = System.currentTimeMillis();
                        Bundle bundle = new Bundle();
                        bundle.putLong("currentTimeMillis", currentTimeMillis);
                        bundle.putString("init_url", userDefaults.getBase_url());
                        bundle.putBoolean("success", false);
                        bundle.putString("error", response.error.getMessage());
                        bundle.putFloat("proxy_list_size", 0);
                        mFirebaseAnalytics.logEvent("init_response", bundle);
                        Log.wtf("-this", "663 Get Init Response : " + response.error.getMessage());
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                retryBaseURL();
                            }
                        });
                        break;
                }
            } else {
                // A null response is reported as a backend error and retried like the other
                // failures, through the main looper.
                Log.wtf("-this", "675 Exception ");

                long currentTimeMillis = System.currentTimeMillis();
                Bundle bundle = new Bundle();
                bundle.putLong("currentTimeMillis", currentTimeMillis);
                bundle.putString("init_url", userDefaults.getBase_url());
                bundle.putBoolean("success", false);
                bundle.putString("error", "Backend Error Null Response");
                bundle.putFloat("proxy_list_size", 0);
                mFirebaseAnalytics.logEvent("init_response", bundle);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        retryBaseURL();
                    }
                });
            }
        });
    }

    /**
     * Goes straight to setConnector, skipping the base URL checks in getBaseURL.
     */
    public void buttonTempClicked(View view) {
        setConnector();
    }

    /**
     * Decides between a connection that is already running and a fresh init. The isOpenConnect
     * flag chooses which mechanism is asked: the isRunning LiveData, or a bound VPNConnector. It
     * clears the first-time flag through the userDefaults field before either branch.
     */
    private void setConnector() {

        if (userDefaults.isFirstTime()) {
            userDefaults.setFirstTime(false);
            userDefaults.save();
        }

        if (!Application.isOpenConnect) {
            // Every value the LiveData emits is acted on: true goes to the connected screen and
            // false calls init. The observer added here replaces the one of an earlier call.
            splashViewModel.isRunning().removeObservers(this);
            splashViewModel.isRunning().observe(this, running -> {
                // The running branch resets isOpenConnect, marks the app connected, and stops the
                // broadcast listening before leaving, so later broadcasts no longer drive
                // isRunning.
                if (running) {
                    Application.isOpenConnect = false;
                    Application.getInstance().isConnected = true;
                    splashViewModel.stopListenBroadcast();
                    gotoConnectedPage();
                } else {
                    Application.getInstance().isConnected = false;
                    getDetailFromInitAPI();
                }
            });
        } else {
            // Binding the connector leads to onUpdate calls; onPause unbinds it. The second
            // constructor argument is passed as true, unchanged.
            mConn = new VPNConnector(this, true) {
                @Override
                public void onUpdate(final OpenVpnService service) {
                    // Each onUpdate call schedules its own check after 500 ms, so several updates
                    // lead to several checks, each of which can navigate or start init.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Only a connection state equal to 5 counts as connected here; every
                            // other state marks the app disconnected and calls init.
                            if (service.getConnectionState() == 5) {
                                Application.isOpenConnect = true;
                                Application.getInstance().isConnected = true;
                                gotoConnectedPage();
                            } else {
                                Application.getInstance().isConnected = false;
                                getDetailFromInitAPI();
                            }
                        }
                    }, 500);
                }
            };
        }
    }

    /**
     * Stores the FCM token only when none is saved yet, so a later token is not written by this
     * method. A failed task returns without changes.
     */
    private void getFirebaseToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        UserDefaults defaults = new UserDefaults(getApplicationContext());
                        if (StringChecker.isEmpty(defaults.getFirebaseToken())) {
                            defaults.setFirebaseToken(token);
                            defaults.save();
                        }
                    }
                });
    }

    /**
     * Opens the screen after init: PremiumConnectActivity when the stored isFreeOrTrialOrPremium
     * is 3, otherwise PostSplashActivity. The progress bar is hidden first.
     */
    void gotoPostSplashPage() {
        binding.pbar.setVisibility(View.INVISIBLE);

        Intent i;
        if (userDefaults.getIsFreeOrTrialOrPremium() == 3) {
            i = new Intent(this, PremiumConnectActivity.class);
        } else {
            i = new Intent(this, PostSplashActivity.class);
        }

        // TaskStackBuilder starts the single intent as the root of a fresh task, and finish() also
        // ends the splash, so Back does not return to it.
        TaskStackBuilder.create(getApplicationContext())
                .addNextIntent(i)
                .startActivities();
        finish();
    }

    /**
     * The end point of failed Firestore reads and of getBaseURL when retryCount is above 3. It
     * clears the saved URL and proxy list through a separate instance and shows the retry button
     * in place of the progress bar.
     */
    private void emptyBaseURL() {
        long currentTimeMillis = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        bundle.putLong("currentTimeMillis", currentTimeMillis);
        mFirebaseAnalytics.logEvent("empty_base_url", bundle);

        UserDefaults defaults = new UserDefaults(this.getApplicationContext());
        defaults.setBase_url("");
        defaults.setProxyArray("");
        defaults.save();

        binding.pbar.setVisibility(View.GONE);
        binding.tvRetry.setVisibility(View.VISIBLE);
    }

    /**
     * Reached when a connection is already running. It logs app_start with is_connected true and
     * opens PremiumConnectActivity for value 3, otherwise FreeConnectActivity, with the same
     * fresh-task start and finish as gotoPostSplashPage.
     */
    private void gotoConnectedPage() {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", "SplashActivity");
        bundle.putBoolean("is_connected", true);
        mFirebaseAnalytics.logEvent("app_start", bundle);

        Intent i;
        if (userDefaults.getIsFreeOrTrialOrPremium() == 3) {
            i = new Intent(this, PremiumConnectActivity.class);
        } else {
            i = new Intent(this, FreeConnectActivity.class);
        }

        TaskStackBuilder.create(getApplicationContext())
                .addNextIntent(i)
                .startActivities();
        finish();
    }

}
