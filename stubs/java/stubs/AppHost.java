// Stand-in for the phone, used to start the Android app by hand: Robolectric is its host here.
// It starts the service and update-server stand-ins, points service.example and
// updates.example at them, launches MainActivity from the launcher and prints what the screen
// holds. Run: see the README.
package stubs;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import pe.cylenix.downloader.MainActivity;
import pe.cylenix.downloader.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        AndroidHost.boot(RuntimeEnvironment.getApplication());
        StubHosts.route("service.example", new ServiceStub().port());
        // A newer version, served from a real APK-format file of this build.
        StubHosts.route("updates.example", new UpdateServerStub(new File("target/aapt/resources.ap_"), 2, "0.2.0").port());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        // The WebView's own part: it reports the page as it loads it.
        String url = shadow.getLastLoadedUrl();
        webView.getWebViewClient().onPageStarted(webView, url, null);
        System.out.println("loaded url:        " + url);
        System.out.println("progress bar:      " + (activity.progressBar.getVisibility() == 0 ? "shown" : "hidden"));
        webView.getWebChromeClient().onProgressChanged(webView, 100);
        webView.getWebViewClient().onPageFinished(webView, url);
        System.out.println("page finished:     progress bar " + (activity.progressBar.getVisibility() == 0 ? "shown" : "hidden") + ", on app page " + activity.getOnAppPage());
        System.out.println("js interface:      " + MainActivity.JS_INTERFACE + " -> "
                + shadow.getJavascriptInterface(MainActivity.JS_INTERFACE).getClass().getName());
        Dialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        System.out.println("update prompt:     " + (dialog == null ? "none"
                : ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + " / "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText()));
    }
}
