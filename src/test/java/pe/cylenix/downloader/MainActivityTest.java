package pe.cylenix.downloader;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * A minimal request in which only the url and the frame vary. The headers are null.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void opensTheWebAppWithProgressAndPullToRefreshAtTheTop() {
        assertEquals("https://service.example/", web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        WebViewClient client = web.getWebViewClient();
        WebChromeClient chrome = web.getWebChromeClient();
        client.onPageStarted(webView, MainActivity.APP_URL, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        chrome.onProgressChanged(webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
        activity.swipeRefresh.setRefreshing(true);
        // Progress 100 hides the bar and ends the refresh spinner that was set just before.
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertFalse(activity.swipeRefresh.isRefreshing());

        webView.scrollTo(0, 300);
        // dispatchOnScrollChanged is called by reflection to deliver the scroll to
        // ScrollRefreshListener.
        ReflectionHelpers.callInstanceMethod(webView.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Pull-to-refresh works only at the top. Scrolled down, it is off.
        assertFalse(activity.swipeRefresh.isEnabled());
        webView.scrollTo(0, 0);
        ReflectionHelpers.callInstanceMethod(webView.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertTrue(activity.swipeRefresh.isEnabled());

        // mListener is a private field of SwipeRefreshLayout, so this test is tied to that
        // library's internals.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(activity.swipeRefresh, "mListener");
        pull.onRefresh();
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void appPagesLoadInsideOtherLinksOpenOutsideUnsafeOnesAreDropped() {
        WebViewClient client = web.getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // Both overloads of shouldOverrideUrlLoading are covered. False means the WebView loads
        // the page itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://service.example/watch?v=1"));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://service.example/next", true)));

        // An https main-frame link to another host returns true and starts an ACTION_VIEW for it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://news.example/a", true)));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/a", view.getDataString());

        // Not from the main frame, an unsafe scheme, plain http to the app's host outside the app
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://ads.example/frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(webView, "javascript:alert(1)"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan#Intent;end"));
        // None of the blocked urls started an activity.
        assertNull(shadow.getNextStartedActivity());
        // A request without details is left to the WebView
        assertFalse(client.shouldOverrideUrlLoading(webView, (WebResourceRequest) null));

        client.onPageStarted(webView, "https://service.example/x", null);
        assertTrue(activity.getOnAppPage());
        client.onPageFinished(webView, "https://news.example/");
        assertFalse(activity.getOnAppPage());
        // Plain http to the app's host does not count as the app page.
        client.onPageFinished(webView, "http://service.example/");
        assertFalse(activity.getOnAppPage());
    }

    @Test
    public void onlyAMainFrameLoadErrorIsShown() {
        WebViewClient client = web.getWebViewClient();
        // A sub-frame error and an error with a null request show no toast.
        client.onReceivedError(webView, request("https://service.example/img.png", false), null);
        client.onReceivedError(webView, null, null);
        assertEquals(0, ShadowToast.shownToastCount());
        client.onReceivedError(webView, request(MainActivity.APP_URL, true), null);
        // A main-frame error shows the retry message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se pudo cargar la página"));
    }

    @Test
    public void theChosenFileOrCancelGoesBackToThePageOnce() {
        WebChromeClient chrome = web.getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // True means the app handles the chooser. It starts ACTION_CHOOSER wrapping
        // ACTION_GET_CONTENT.
        assertTrue(chrome.onShowFileChooser(webView, (ValueCallback<Uri[]>) first::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // A second chooser cancels the first one's callback
        chrome.onShowFileChooser(webView, (ValueCallback<Uri[]>) second::add, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));
        ShadowActivity.IntentForResult chooser2 = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser2.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/7")}, second.get(0));
        // The callback is cleared once answered.
        assertNull(activity.fileChooserCallback);
        // A stale result reaches nobody
        shadowOf(activity).receiveResult(chooser2.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/8")));
        assertEquals(1, second.size());

        List<Uri[]> cancelled = new ArrayList<>();
        chrome.onShowFileChooser(webView, (ValueCallback<Uri[]>) cancelled::add, null);
        ShadowActivity.IntentForResult chooser3 = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel answers with null, once.
        shadowOf(activity).receiveResult(chooser3.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    @Test
    public void webViewDownloadsGoByScheme() {
        DownloadListener listener = web.getDownloadListener();
        DownloadManager dm = (DownloadManager) app.getSystemService(DownloadManager.class);
        // Not on the app page: nothing happens
        listener.onDownloadStart("https://service.example/f.mp4", "UA/1", "", "video/mp4", 10);
        assertEquals(0, shadowOf(dm).getRequestCount());

        onAppPage();
        // A blob url is not handed to DownloadManager. A script fetches it in the page, and
        // video/webm gives the ".webm" extension.
        listener.onDownloadStart("blob:https://service.example/1234", "UA/1", "", "video/webm", 10);
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script.contains("fetch('blob:https://service.example/1234')"));
        assertTrue(script.contains(".webm'"));

        // The request must carry the page's cookie and user agent. The file name comes from
        // Content-Disposition.
        CookieManager.getInstance().setCookie("https://service.example/", "sid=42");
        listener.onDownloadStart("https://service.example/get/7", "UA/1", "attachment; filename=\"clip.mp4\"", "video/mp4", 10);
        DownloadManager.Request request = shadowOf(dm).getRequest(1);
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        assertEquals("https://service.example/get/7", shadowRequest.getUri().toString());
        assertTrue(shadowRequest.getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        assertTrue(shadowRequest.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
        assertTrue(shadowRequest.getDestination().toString().endsWith("/NimboraVideos/clip.mp4"));

        // Plain http is refused with a toast, and the request count stays at 1.
        listener.onDownloadStart("http://service.example/get/8", "UA/1", "", "video/mp4", 10);
        assertEquals("Descarga bloqueada: se requiere HTTPS", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(dm).getRequestCount());
    }
}
