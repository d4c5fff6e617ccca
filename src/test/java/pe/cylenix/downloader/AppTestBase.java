package pe.cylenix.downloader;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import stubs.AndroidHost;
import stubs.StubHosts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity from the launcher, as the device does, on the host's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected MainActivity activity;
    protected WebView webView;
    protected ShadowWebView web;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // beforeLaunch runs before setup() because onCreate at once loads APP_URL and starts the
        // update check. Routes added later would miss those first requests.
        AndroidHost.boot(app);
        beforeLaunch();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.webView;
        web = shadowOf(webView);
    }

    /** Routes the stand-in servers before the app starts. */
    protected void beforeLaunch() throws Exception {
    }

    @After
    public void unroute() {
        // Both hosts are unrouted after every test so that no route leaks into the next one.
        StubHosts.unroute("service.example");
        StubHosts.unroute("updates.example");
    }

    protected WebAppInterface onAppPage() {
        // Reports a finished load of the app url, which sets onAppPage. Interface calls gated on
        // it work only after this.
        web.getWebViewClient().onPageFinished(webView, MainActivity.APP_URL);
        return (WebAppInterface) web.getJavascriptInterface(MainActivity.JS_INTERFACE);
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s. Each round idles the main looper so that work
        // posted from other threads runs. A timeout fails at the assertTrue.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
