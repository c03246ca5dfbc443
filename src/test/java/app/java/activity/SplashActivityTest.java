/*
 * Robolectric tests start SplashActivity against a local MockWebServer, whose root URL setUp
 * stores as the "hardCodedProxy" preference. Each test then checks what the activity leaves
 * behind: the first screen it starts, the preferences it writes, the requests the server records,
 * and analytics events counted from the "FirebaseAnalytics" log tag that
 * FirebaseAnalytics.logEvent writes to. Firestore documents are read from the JSON file named by
 * the "firestore.json" system property; writeFirestore sets that property and setUp clears it.
 * Static and singleton state (Application.isOpenConnect, the FirebaseAuth user) is reset in setUp,
 * and tearDown destroys every launched activity before the server shuts down.
 */
package app.java.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.java.Application;
import app.java.Start;
import app.java.service.OpenVpnService;
import app.java.vpn.R;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own server and request
     * count.
     */
    private final MockWebServer server = new MockWebServer();
    private Application app;
    private SharedPreferences prefs;
    /**
     * Replaced in setUp for each test; waitForStartedScreen reads its first intent as the first
     * screen the activity opened.
     */
    private List<Intent> started;
    /**
     * Holds every controller made by launch, so tearDown can destroy each one, including those
     * from tests that launch twice.
     */
    private final List<ActivityController<SplashActivity>> launched = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start();
        app = (Application) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // commit writes synchronously, so the activity reads this URL on launch; requests sent to
        // it have the path "/".
        prefs.edit().putString("hardCodedProxy", server.url("/").toString()).commit();
        // The FirebaseAuth instance is static and keeps its user for the whole process, so signing
        // out makes each test start with no user unless it signs in itself.
        FirebaseAuth.getInstance().signOut();
        // A static flag that outlives a test; launchOpenConnect sets it to true.
        Application.isOpenConnect = false;
        // With no property set, DocumentReference.get finds no file and returns a snapshot whose
        // exists() is false.
        System.clearProperty("firestore.json");
        started = Start.watchStartedScreens();
    }

    @After
    public void tearDown() throws Exception {
        // Destroyed first, so that an init failing at the shutdown reaches no observer in a later test.
        launched.forEach(ActivityController::destroy);
        server.shutdown();
    }

    private ActivityController<SplashActivity> launch() {
        // setup() takes the activity through create, start and resume, so onCreate has run by the
        // time launch returns.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        launched.add(controller);
        return controller;
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Fails the test with "timed out" when Start.runUntil returns false.
        assertTrue("timed out", Start.runUntil(done));
    }

    private Class<?> waitForStartedScreen() throws Exception {
        waitUntil(() -> !started.isEmpty());
        // Class.forName needs the intent to name a component, as explicit intents do;
        // getComponent() is null otherwise.
        return Class.forName(started.get(0).getComponent().getClassName());
    }

    private RecordedRequest takeRequest() throws InterruptedException {
        // Blocks for up to 5 seconds and takes requests in arrival order; a null result means none
        // came in time.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue("no request", request != null);
        return request;
    }

    /** How many analytics events of this name were logged with part in their bundle. */
    private static long count(String event, String part) {
        // logEvent logs the name, a space, then the bundle, so matching on event plus a space
        // keeps "init" from also counting "init_response". An empty part counts every event of
        // that name.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(item -> item.msg.startsWith(event + " ") && item.msg.contains(part)).count();
    }

    private void answerEveryRequestWith500() {
        // Once a dispatcher is set, enqueued responses are ignored and every request, retries
        // included, gets 500.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(500);
            }
        });
    }

    private void writeFirestore(String baseUrl) throws Exception {
        File file = File.createTempFile("firestore", ".json");
        file.deleteOnExit();
        JSONObject document = new JSONObject().put("base_url", baseUrl).put("requestKey", "fire-key");
        // Builds {"vezcoreAPI": {flavour: document}}, the collection-then-document shape that
        // DocumentReference.get reads.
        String json = new JSONObject().put("vezcoreAPI", new JSONObject().put(app.getString(R.string.flavour), document)).toString();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        // deleteOnExit removes the file only when the JVM exits; setUp clears this property so
        // that later tests do not read the file.
        System.setProperty("firestore.json", file.getPath());
    }

    private JSONArray proxiesForEachHour(String path) {
        JSONArray proxies = new JSONArray();
        for (int hour = 0; hour < 24; hour++) {
            // Entry i has the path "/" + path + i + "/", so whichever index is picked shows up in
            // the request path, for example "/p13/" at hour 13.
            proxies.put(server.url("/" + path + hour + "/").toString());
        }
        return proxies;
    }

    private static int hour() {
        // Local time, 0 to 23, which matches the 24 entries built by proxiesForEachHour.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void startShowsLayoutVersionAndStatusBarAndLogsStart() throws Exception {
        SplashActivity activity = launch().get();

        assertEquals("Version : 1.0", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tvRetry).getVisibility());
        assertEquals(app.getColor(R.color.colorPrimary), activity.getWindow().getStatusBarColor());
        // The start event is logged exactly once, and its bundle contains a currentTimeMillis
        // entry.
        assertEquals(1, count("splash_started", "currentTimeMillis"));
    }

    @Test
    public void firstRunStoresDeviceIdInstallTimeAndVersionCode() throws Exception {
        long before = System.currentTimeMillis() / 1000;
        launch();

        // Only a lower bound is checked: the stored id must be above 10^13.
        assertTrue(prefs.getLong("firebaseDeviceID", 0) > 10_000_000_000_000L);
        // before is in seconds (milliseconds / 1000), so the stored install time must be in
        // seconds and no earlier than the test's start.
        assertTrue(prefs.getLong("installUnixTime", 0) >= before);
        assertEquals(1, prefs.getLong("versionCode", 0));
        assertFalse(prefs.getBoolean("firstTime", true));
    }

    @Test
    public void changedVersionCodeClearsBaseUrlAndProxyArray() throws Exception {
        // A stored version code of 7 differs from the 1 that launch writes, so the stored base_url
        // and proxyArray must be dropped; the request then goes to hardCodedProxy at "/".
        prefs.edit().putLong("versionCode", 7).putString("base_url", server.url("/old/").toString())
                .putString("proxyArray", proxiesForEachHour("p").toString()).commit();
        launch();

        assertEquals("/", takeRequest().getPath());
        assertEquals(1, prefs.getLong("versionCode", 0));
        // The array is cleared to an empty string, not removed.
        assertEquals("", prefs.getString("proxyArray", null));
    }

    @Test
    public void storedProxyArrayGivesTheBaseUrlForTheCurrentHour() throws Exception {
        // The hour is read before launch and again after the request, so a run that crosses the
        // hour boundary accepts either hour.
        int hour = hour();
        prefs.edit().putLong("versionCode", 1).putString("proxyArray", proxiesForEachHour("p").toString()).commit();
        launch();

        String path = takeRequest().getPath();
        assertTrue(path, path.equals("/p" + hour + "/") || path.equals("/p" + hour() + "/"));
    }

    @Test
    public void proxyArrayWithoutAnEntryForTheHourKeepsTheStoredBaseUrl() throws Exception {
        JSONArray shortArray = new JSONArray();
        // Entries run only from 0 to hour - 1, so no entry exists for the current hour; at hour 0
        // the array is empty.
        for (int i = 0; i < hour(); i++) {
            shortArray.put(server.url("/p" + i + "/").toString());
        }
        prefs.edit().putLong("versionCode", 1).putString("proxyArray", shortArray.toString())
                .putString("base_url", server.url("/stored/").toString()).commit();
        launch();

        assertEquals("/stored/", takeRequest().getPath());
    }

    @Test
    public void withoutUserSignsInAnonymouslyAndStoresUid() throws Exception {
        launch();

        // Each signInAnonymously makes a new random uid and getCurrentUser is null before it, so a
        // non-null user here means the activity signed in.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, prefs.getString("firebaseAuthUId", null));
        takeRequest();
    }

    @Test
    public void existingUserStoresUidAndClearsFirstTime() throws Exception {
        // Signing in before launch fixes the uid; a second sign-in by the activity would make a
        // new uid and fail the match.
        FirebaseAuth.getInstance().signInAnonymously();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        launch();

        assertEquals(uid, prefs.getString("firebaseAuthUId", null));
        assertFalse(prefs.getBoolean("firstTime", true));
        takeRequest();
    }

    @Test
    public void initSuccessSendsRequestStoresSettingsAndOpensPostSplash() throws Exception {
        // The stored list differs from the response's ["pool"]. The plan-three test stores an
        // equal list and expects removalOfServer to be true, where this test expects false.
        prefs.edit().putString("serverList", "[\"old\"]").putInt("selectedServerPositionForRemove", 2).commit();
        JSONObject body = new JSONObject()
                .put("intPkBrandsStatusID", 4)
                .put("initPoolsArray", new JSONArray().put("pool"))
                .put("userObj", "{\"id\":1}")
                .put("isFreeOrTrialOrPremium", 1)
                .put("purchaseObj", new JSONObject().put("productID", "sku.month"))
                .put("displayPinScreen", true)
                .put("intPkDeviceID", 77)
                .put("splitTunnelPolicy", new JSONObject().put("displaySplitTunnelButton", true)
                        .put("blackListedApps", new JSONArray().put("a.b")).put("keepAliveApiCallDelayMS", 100))
                .put("displaySplitTunnelButton", false)
                .put("proxyArray", proxiesForEachHour("next"))
                .put("countryName", "Nowhere");
        // Only one response is queued, and it answers the first init request.
        server.enqueue(new MockResponse().setBody(body.toString()));
        int hour = hour();
        launch();

        assertEquals(PostSplashActivity.class, waitForStartedScreen());

        // The init request body is a JSON object whose fields are checked below.
        JSONObject request = new JSONObject(takeRequest().getBody().readUtf8());
        assertEquals("init", request.getString("action"));
        assertEquals("REQUEST_KEY_PLACEHOLDER", request.getString("requestKey"));
        assertEquals("examplevpn", request.getString("brandName"));
        assertEquals("1.0", request.getString("appVersion"));
        assertEquals(4, prefs.getInt("intPkBrandsStatusID", 0));
        assertEquals("[\"pool\"]", prefs.getString("serverList", null));
        assertFalse(prefs.contains("selectedServerPositionForRemove"));
        assertFalse(prefs.getBoolean("removalOfServer", true));
        assertEquals("{\"id\":1}", prefs.getString("userObj", null));
        // With isFreeOrTrialOrPremium 1 the sku is stored as an empty string even though
        // purchaseObj names a product; plan three keeps it.
        assertEquals("", prefs.getString("sku", null));
        assertTrue(prefs.getBoolean("displayPinScreen", false));
        // The numeric 77 is stored as the string "77".
        assertEquals("77", prefs.getString("intPkDeviceID", null));
        // The splitTunnelPolicy value true prevails over the top-level false.
        assertTrue(prefs.getBoolean("displaySplitTunnelButton", false));
        assertEquals("[\"a.b\"]", prefs.getString("blackListedApps", null));
        // The test expects 4500, not the response's 100.
        assertEquals(4500, prefs.getInt("keepAliveApiCallDelayMS", 0));
        assertEquals("Nowhere", prefs.getString("countryName", null));
        String baseUrl = prefs.getString("base_url", null);
        // base_url is taken from the response's proxyArray at the current hour, for example
        // ".../next9/" at 9 o'clock.
        assertTrue(baseUrl, baseUrl.endsWith("/next" + hour + "/") || baseUrl.endsWith("/next" + hour() + "/"));
        assertEquals(1, count("init_response", "success=true"));
    }

    @Test
    public void initSuccessForPlanThreeKeepsSkuAndOpensPremium() throws Exception {
        prefs.edit().putString("serverList", "[\"pool\"]").commit();
        server.enqueue(new MockResponse().setBody(new JSONObject()
                .put("initPoolsArray", new JSONArray().put("pool"))
                .put("isFreeOrTrialOrPremium", 3)
                .put("purchaseObj", new JSONObject().put("productID", "sku.year")).toString()));
        launch();

        assertEquals(PremiumConnectActivity.class, waitForStartedScreen());
        assertEquals("sku.year", prefs.getString("sku", null));
        assertTrue(prefs.getBoolean("removalOfServer", false));
    }

    @Test
    public void failedInitsLogFailureAndRetry() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        // splitTunnelPolicy is a string, not an object, which yields the "Json parsing error"
        // failure; the third response then lets init succeed.
        server.enqueue(new MockResponse().setBody("{\"initPoolsArray\": [], \"splitTunnelPolicy\": \"off\"}"));
        server.enqueue(new MockResponse().setBody("{\"initPoolsArray\": []}"));
        launch();

        assertEquals(PostSplashActivity.class, waitForStartedScreen());
        assertEquals(3, server.getRequestCount());
        assertEquals(1, count("init_response", "error=Json parsing error"));
        // The failures are the 500 response and the parsing error, so two events show
        // success=false and three requests reach the server.
        assertEquals(2, count("init_response", "success=false"));
    }

    @Test
    public void failingServersGoFromProxyToFirestoreToRetryButton() throws Exception {
        // The server is started and shut down only to get a URL where nothing listens, so each
        // init sent to hardCodedProxy fails to connect.
        MockWebServer closed = new MockWebServer();
        closed.start();
        prefs.edit().putString("hardCodedProxy", closed.url("/").toString()).commit();
        closed.shutdown();
        writeFirestore(server.url("/fire/").toString());
        // The Firestore document points at "/fire/" on the live server, which then answers 500.
        answerEveryRequestWith500();
        SplashActivity activity = launch().get();
        View retry = activity.findViewById(R.id.tvRetry);

        waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(1, server.getRequestCount());
        assertEquals("/fire/", takeRequest().getPath());
        // Three connection failures and one successful Firestore read come before a single request
        // to "/fire/"; after that the retry button appears.
        assertEquals(3, count("init_response", "error=Failed to connect"));
        assertEquals(1, count("firebase_response", "success=true"));

        retry.performClick();
        waitUntil(() -> server.getRequestCount() == 2 && retry.getVisibility() == View.VISIBLE);
        // After the retry click, "fire-key" from the Firestore document is stored as the request
        // key.
        assertEquals("fire-key", prefs.getString("requestKey", null));
    }

    @Test
    public void missingFirestoreDocumentShowsRetryButtonAndABroadcastThenCallsInitOnce() throws Exception {
        // No firestore.json is set here, so the document does not exist and all three init
        // requests go to hardCodedProxy.
        answerEveryRequestWith500();
        View retry = launch().get().findViewById(R.id.tvRetry);

        waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(1, count("firebase_response", "success=false"));
        assertEquals(3, server.getRequestCount());
        // Without a document, base_url is left empty and requestKey keeps the placeholder.
        assertEquals("", prefs.getString("base_url", null));
        assertEquals("REQUEST_KEY_PLACEHOLDER", prefs.getString("requestKey", null));

        // setConnector ran three times; the broadcast still makes one init, which fails.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> count("empty_base_url", "") == 2);
        // Three init calls before the broadcast plus one from it gives 4.
        assertEquals(4, count("init_called", ""));
    }

    @Test
    public void runningVpnOpensConnectedScreenAndStopsListening() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Gives the active network the VPN transport, so a VPN counts as running at launch.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        launch();

        assertEquals(FreeConnectActivity.class, waitForStartedScreen());
        assertTrue(app.isConnected);
        assertEquals(0, server.getRequestCount());
        // No request is sent and no receiver is left registered with the application.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    private ActivityController<SplashActivity> launchOpenConnect(int state) {
        Application.isOpenConnect = true;
        // The override makes the service report the given connection state without running a real
        // connection.
        OpenVpnService service = new OpenVpnService() {
            @Override
            public int getConnectionState() {
                return state;
            }
        };
        // Robolectric returns this binder for any bindService call on the OpenVpnService
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
        return launch();
    }

    @Test
    public void openConnectStateFiveOpensConnectedScreenAfterHalfASecondAndPauseUnbinds() throws Exception {
        // Plan three in prefs leads to PremiumConnectActivity once the connected state is seen.
        prefs.edit().putInt("isFreeOrTrialOrPremium", 3).commit();
        ActivityController<SplashActivity> controller = launchOpenConnect(5);

        // Runs 400 ms of main-looper time and expects no screen yet; waitForStartedScreen then
        // lets the rest of the delay pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(started.isEmpty());
        assertEquals(PremiumConnectActivity.class, waitForStartedScreen());
        assertTrue(Application.isOpenConnect);

        controller.pause();
        // Pausing must unbind exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void openConnectOtherStateCallsInit() throws Exception {
        // Any state other than 5 leads to init, which sends one request and leaves isConnected
        // false.
        launchOpenConnect(2);

        waitUntil(() -> server.getRequestCount() == 1);
        assertFalse(app.isConnected);
    }

    @Test
    public void buttonTempClickedCallsInitAgain() throws Exception {
        SplashActivity activity = launch().get();
        takeRequest();

        // The layout's button names buttonTempClicked in android:onClick.
        ArrayList<View> buttons = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects views whose text contains the label, ignoring case; get(0)
        // throws if none is found.
        activity.getWindow().getDecorView().findViewsWithText(buttons, app.getString(R.string.continue_label), View.FIND_VIEWS_WITH_TEXT);
        View button = buttons.get(0);
        button.performClick();
        // A second request proves that the click ran init again.
        takeRequest();
    }

    @Test
    public void fcmTokenIsStoredWhenNoneIsStoredAndKeptOtherwise() throws Exception {
        launch();
        // The token is made once per process, so each call returns the same value as the one the
        // activity stored.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        waitUntil(() -> token.equals(prefs.getString("firebaseToken", null)));

        prefs.edit().putString("firebaseToken", "kept").commit();
        launch();
        // Runs 100 ms of posted main-thread work, so a late overwrite of "kept" would show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("kept", prefs.getString("firebaseToken", null));
    }

    @Test
    public void securityProviderUpdateLogsWhenPlayServicesIsMissing() throws Exception {
        Activity activity = launch().get();
        app.updateAndroidSecurityProvider(activity);

        // The first entry logged under the tag "SecurityException" must be at ERROR level.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("SecurityException").get(0).type);
    }
}
