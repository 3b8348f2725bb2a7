package nl.p2000.alarmfase1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import nl.p2000.alarmfase1.managers.AccountManager;

/**
 * Runs the app under Robolectric against the API server stand-in, started in this JVM unless
 * api.url already points at one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty("api.url") == null) {
            ApiServer server = ApiServer.start(0, "stubs/apiserver/calls.json");
            System.setProperty("api.url", "http://127.0.0.1:" + server.port() + "/3.1/");
        }
    }

    /**
     * The support library's LocalBroadcastManager is a process-wide singleton that Robolectric
     * does not reset, so the receivers of earlier tests' activities would hear this test's
     * broadcasts.
     */
    @Before
    public void resetLocalBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static Alarmfase1 app() {
        return (Alarmfase1) RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service the app has started, as Android would, then idles the main looper.
     */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
            IntentService service = Robolectric.buildService(type, intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            idle();
        }
    }

    /**
     * Creates an account and takes its free trial through the app's own calls, then fetches the
     * settings, which carry the new expiry.
     */
    public static void subscribe() throws Exception {
        AccountManager account = new AccountManager(app());
        account.create("user" + System.nanoTime() + "@example.nl", "geheim");
        final boolean[] done = new boolean[1];
        account.freePurchase((valid, errorMessage) -> done[0] = valid);
        waitFor(() -> done[0]);
        app().callsManager.getSettings();
    }

    /**
     * Idles the main looper until work on other threads (AsyncTask, AccountManager) has made the
     * condition true.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
