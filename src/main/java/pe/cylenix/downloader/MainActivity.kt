package pe.cylenix.downloader

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.download.AppWebChromeClient
import app.download.AppWebViewClient
import app.download.DownloadStartListener
import app.download.FileChooserResultHandler
import app.download.GallerySaver
import app.download.ScrollRefreshListener
import app.download.UpdateCheckTask
import app.download.UrlPolicy
import app.update.DownloadTask
import util.IoUtils

/**
 * The one screen: the service's web app in a WebView, joined to the native helpers.
 */
class MainActivity : AppCompatActivity() {
    lateinit var progressBar: ProgressBar
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var webView: WebView

    // The pending <input type=file> callback; answered once, then cleared.
    @JvmField var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * registerForActivityResult must be called before the activity is started. As a field
     * initializer it runs during construction, which meets that.
     */
    @JvmField val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), FileChooserResultHandler(this))
    @JvmField val logTag = "MainActivity"
    @JvmField val permissionHelper = PermissionHelper(this)

    // True while the WebView shows the app's own page; read from the JavaBridge thread too.
    @Volatile var onAppPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        progressBar = findViewById(R.id.progressBar)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        webView = findViewById(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = AppWebViewClient(this)
        webView.webChromeClient = AppWebChromeClient(this)
        webView.setDownloadListener(DownloadStartListener(this))
        webView.viewTreeObserver.addOnScrollChangedListener(ScrollRefreshListener(this))
        swipeRefresh.setOnRefreshListener { webView.reload() }
        // The lambda reads onAppPage at call time, so the interface sees the current page, not the
        // value at setup.
        webView.addJavascriptInterface(WebAppInterface(this, GallerySaver(this), TRUSTED_HOST) { onAppPage }, JS_INTERFACE)
        webView.loadUrl(APP_URL)
        // The update check does network work, so it gets its own thread. Network calls on the main
        // thread throw NetworkOnMainThreadException.
        Thread(UpdateCheckTask(DownloadTask(this), 1)).start()
    }

    fun handlePageUrl(url: String?) {
        onAppPage = url != null && IoUtils.matchesHost(url, TRUSTED_HOST)
    }

    fun showMessage(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A result the helper does not take (false) goes on to the default handling.
        if (!permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    companion object {
        const val APP_URL = "https://service.example/"
        const val TRUSTED_HOST = "service.example"
        const val JS_INTERFACE = "AndroidInterface"

        /**
         * True when the WebView must not load [url] itself: app pages load inside, other http(s)
         * links from the main frame open in another app, anything else is dropped.
         */
        @JvmStatic
        fun shouldOverrideUrl(activity: MainActivity, url: String?, isMainFrame: Boolean): Boolean {
            // A null url is left to the WebView.
            if (url == null) return false
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase()
            val policy = when {
                // The host check comes first, so app urls load inside even from a sub frame.
                IoUtils.matchesHost(url, TRUSTED_HOST) -> UrlPolicy.ALLOW_INTERNAL
                isMainFrame && (scheme == "http" || scheme == "https") -> UrlPolicy.OPEN_EXTERNAL
                else -> UrlPolicy.BLOCK
            }
            if (policy == UrlPolicy.OPEN_EXTERNAL) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
            // OPEN_EXTERNAL and BLOCK both return true, so the WebView loads neither. Only
            // ALLOW_INTERNAL loads inside.
            return policy != UrlPolicy.ALLOW_INTERNAL
        }
    }
}
