package tv.renvalio.android.ocher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiStubServer;

/**
 * Does the host's part for the tests and the start command: runs the API stand-in on the proxy
 * port that the build sets, creates the services that the app starts, and runs the main looper
 * until what the app waits for has arrived.
 */
public final class AppHost {
    private static ApiStubServer server;

    private AppHost() {
    }

    /** Starts the API stand-in on the proxy port, answering from dataDir. */
    public static ApiStubServer startServer(File dataDir) throws IOException {
        stopServer();
        server = new ApiStubServer(dataDir);
        server.start(Integer.parseInt(System.getProperty("http.proxyPort")));
        return server;
    }

    /** Starts the API stand-in on a new data folder holding a copy of the sample data. */
    public static ApiStubServer startServer() throws IOException {
        File dir = Files.createTempDirectory("api-data").toFile();
        org.apache.commons.io.FileUtils.copyDirectory(new File("stubs/sample-data"), dir);
        return startServer(dir);
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static ApiStubServer server() {
        return server;
    }

    /** Writes an answer file of the stand-in: e.g. answer("api.example/a/b.json", "{...}"). */
    public static void answer(String file, String body) throws IOException {
        File f = new File(server.getDataDir(), file);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /** The requests that the stand-in got whose URL contains the given text. */
    public static List<ApiStubServer.RecordedRequest> requests(String urlPart) {
        List<ApiStubServer.RecordedRequest> found = new ArrayList<ApiStubServer.RecordedRequest>();
        for (ApiStubServer.RecordedRequest r : server.getRequests()) {
            if (r.getUrl().contains(urlPart)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Creates each service that the app has asked to start, with its intent, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    /**
     * The app's start as Android runs it: the services that OcherApplication started, then the
     * launcher SplashActivity, which after its delay opens HomeActivity; returns the home screen
     * once its feed has loaded.
     */
    public static HomeActivity startHome() throws Exception {
        runStartedServices();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        final HomeActivity home = follow(splash, HomeActivity.class);
        idleUntil(() -> {
            android.widget.ListView list = (android.widget.ListView) home.findViewById(R.id.ListView);
            android.widget.ListAdapter adapter = list.getAdapter();
            if (adapter instanceof android.widget.HeaderViewListAdapter) {
                adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            return adapter != null && adapter.getCount() > 0;
        }, 20000);
        return home;
    }

    /** Runs the main looper (and lets worker threads answer) until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; the stand-in got " + server.getRequests());
            }
            Thread.sleep(20);
        }
    }

    /** Idles the main looper a little while, for answers that are not awaited. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the given activity asked to start, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + " to start, got " + next);
        }
        ActivityController<T> c = Robolectric.buildActivity(expected, next);
        return c.setup().get();
    }

    /** The texts of the visible TextViews under the view, in screen order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                texts.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }
}
