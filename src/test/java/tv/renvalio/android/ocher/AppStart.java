package tv.renvalio.android.ocher;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiStubServer;

/**
 * The start command (README): starts the app as Android would, on the API stand-in's data folder
 * given by -Ddata, and prints what the home screen shows and the requests that the stand-in got.
 * Run it with: mvn -B test -Dtest=AppStart -Ddata=stubs/sample-data
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @BeforeClass
    public static void startServer() throws Exception {
        String data = System.getProperty("data", "stubs/sample-data");
        AppHost.startServer(new File(data).getAbsoluteFile());
    }

    @AfterClass
    public static void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void start() throws Exception {
        // OcherApplication.onCreate has run; the host runs the services it started, the splash
        // and the home screen.
        HomeActivity home = AppHost.startHome();
        AppHost.settle(500);

        System.out.println("== home screen ==");
        for (String text : AppHost.visibleTexts(home.getWindow().getDecorView())) {
            System.out.println(text);
        }
        System.out.println("== requests the API stand-in got ==");
        for (ApiStubServer.RecordedRequest r : AppHost.server().getRequests()) {
            System.out.println(r);
        }
    }
}
