package app.java;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The start, not a test: runs the app as Android would, with Robolectric as its host. A local
 * server on loopback answers the init call with the JSON file named by -Dinit, the hard-coded proxy
 * setting points at it, and the launcher activity of the manifest is started; once the splash hands
 * over, the screen it started and the analytics events are printed. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Collects the intents of the screens that get started: TaskStackBuilder's are not recorded. */
    public static List<Intent> watchStartedScreens() {
        List<Intent> started = new CopyOnWriteArrayList<>();
        ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Intent intent) {
                started.add(intent);
                return null;
            }
        });
        return started;
    }

    /** Runs the main looper, its clock included, until done holds or 4 s have passed. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }

    @Test
    public void run() throws Exception {
        String init = new String(Files.readAllBytes(Paths.get(System.getProperty("init", "init-example.json"))), "UTF-8");
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(init);
            }
        });
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("hardCodedProxy", server.url("/").toString()).commit();
        List<Intent> started = watchStartedScreens();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        runUntil(() -> !started.isEmpty());

        System.out.println("Launched: " + launcher.getComponent().getClassName());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            System.out.println("Analytics: " + item.msg);
        }
        System.out.println("Started: " + (started.isEmpty() ? "nothing" : started.get(0).getComponent().getClassName()));
        server.shutdown();
    }
}
