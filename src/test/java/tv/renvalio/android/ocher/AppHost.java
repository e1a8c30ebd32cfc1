package tv.renvalio.android.ocher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import apistub.ApiStubServer;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.data.User;
import tv.renvalio.android.data.deserializer.DeserializerUtils;

/**
 * Does the host's part for the tests and the start command: runs the API stand-in on the proxy
 * port that the build sets, creates the services that the app starts, and runs the main looper
 * until what the app waits for has arrived. Also the user's and the device's parts that several
 * test classes share: taps and typing, touch mode, the SD card, the network.
 */
public final class AppHost {
    private static ApiStubServer server;
    /** The services that runStartedServices created, one per class, and the Application they serve. */
    private static final Map<String, ServiceController<? extends Service>> services =
            new LinkedHashMap<String, ServiceController<? extends Service>>();
    private static Application servicesApp;
    private static int startId;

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

    /** A test class's @ClassRule: the stand-in on a fresh copy of the sample data while the class runs. */
    public static TestRule standIn() {
        return new ExternalResource() {
            @Override
            protected void before() throws IOException {
                startServer();
            }

            @Override
            protected void after() {
                stopServer();
            }
        };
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

    /**
     * Creates each service that the app has asked to start and hands it the intent, as Android
     * would: one instance per service class gets every later intent. In a new test (a new
     * Application) the previous test's instances are destroyed first, as its process would end.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != servicesApp) {
            stopServices();
            servicesApp = app;
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                try {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError("no service " + name, e);
                }
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The instance of the service that runStartedServices created, or null. */
    public static <T extends Service> T service(Class<T> service) {
        ServiceController<? extends Service> c = services.get(service.getName());
        return c == null ? null : service.cast(c.get());
    }

    /** Destroys the services that runStartedServices created (their managers' timers and threads end). */
    public static void stopServices() {
        for (ServiceController<? extends Service> c : services.values()) {
            try {
                c.destroy();
            } catch (IllegalArgumentException e) {
                // A previous test's receivers went with its Application.
                if (RuntimeEnvironment.getApplication() == servicesApp) {
                    throw e;
                }
            }
        }
        services.clear();
        startId = 0;
    }

    /**
     * The app's start as Android runs it: the services that OcherApplication started, then the
     * launcher SplashActivity, which after its delay opens HomeActivity; returns the home screen
     * once its feed has loaded.
     */
    public static HomeActivity startHome() throws Exception {
        runStartedServices();
        final HomeActivity home = splashToHome(null);
        idleUntil(() -> {
            ListView list = (ListView) home.findViewById(R.id.ListView);
            ListAdapter adapter = list.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            return adapter != null && adapter.getCount() > 0;
        }, 20000);
        return home;
    }

    /** startHome, then runs until the home screen shows the text (startHome's wait also counts the list's footer). */
    public static HomeActivity startHome(String shownText) throws Exception {
        final HomeActivity home = startHome();
        idleUntil(() -> visibleTexts(home).contains(shownText), 20000);
        return home;
    }

    /** The launcher's start (or a shortcut's intent, if given): the splash, then after its delay the home screen. */
    public static HomeActivity splashToHome(Intent launch) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return follow(splash, HomeActivity.class);
    }

    /** Starts the app and opens the link from its home screen; returns the screen the link opened. */
    public static <T extends Activity> T openFromHome(String url, Class<T> screen) throws Exception {
        HomeActivity home = startHome();
        OcherUtils.openUrl(home, url);
        return follow(home, screen);
    }

    /** Starts the app in touch mode, taps the home feed's featured series and returns its page once loaded. */
    public static ActivityController<SeriesActivity> openFeaturedSeries() throws Exception {
        touchMode();
        HomeActivity home = startHome();
        final ListView feed = (ListView) home.findViewById(R.id.ListView);
        idleUntil(() -> feed.getChildCount() > 1, 10000);
        featuredImage(feed).performClick();
        final ActivityController<SeriesActivity> page = followController(home, SeriesActivity.class);
        idleUntil(() -> page.get().findViewById(R.id.Main).getVisibility() == View.VISIBLE, 10000);
        return page;
    }

    /** The picture of the home feed's featured block (the only one-column feature), or null. */
    public static View featuredImage(ListView feed) {
        for (int i = 0; i < feed.getChildCount(); i++) {
            View image = feed.getChildAt(i).findViewById(R.id.Image);
            if (image != null && image.hasOnClickListeners()) {
                return image;
            }
        }
        return null;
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
        return followController(from, expected).get();
    }

    /** follow, returning the activity's controller to drive its lifecycle (pause, stop, destroy). */
    public static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** The texts of the visible TextViews under the view, in screen order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    /** The texts of the visible TextViews of the activity's screen, in screen order. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The text of the activity's TextView with the id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The visible TextView under the view that shows exactly the text, or null. */
    public static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A user's tap on the visible text: clicks the text's view or its nearest parent that handles clicks. */
    public static void tapText(View root, String text) {
        View v = findText(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" in " + visibleTexts(root));
        }
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** tapText on the activity's screen. */
    public static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    /** A user's tap: only on a view that is on screen. */
    public static void tap(View view) {
        if (!view.isShown()) {
            throw new AssertionError("not on screen: " + view);
        }
        view.performClick();
    }

    /** The user taps the field, which takes the focus (Robolectric's activity reports what it is told), and types. */
    public static void type(Activity activity, int id, String text) {
        View field = activity.findViewById(id);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        ((TextView) field).setText(text);
    }

    /** The host's part: the activity reports as focused the view that holds the focus. */
    public static void syncFocus(Activity activity) {
        shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
    }

    /** The list's own adapter, inside the HeaderViewListAdapter that its headers and footers add. */
    public static ListAdapter wrapped(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The shown ListView of the id under the view, or null. */
    public static ListView findShownList(View v, int id) {
        if (v.getId() == id && v instanceof ListView && v.isShown()) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findShownList(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The decoded value of the URL's query parameter, or null. */
    public static String param(String url, String name) throws IOException {
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    /** A user who signed in earlier, as the app stored them (the user's JSON as the server sends it). */
    public static void signIn(String userJson) throws IOException {
        AccountManager.getInstance().login(DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(userJson, User.class));
    }

    /** A phone in a user's hand is in touch mode: lists keep no selected row (nor a button in a header). */
    public static void touchMode() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    /** The device's SD card is mounted. */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The device's network: connected over Wi-Fi, or else over mobile data. */
    public static void wifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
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
