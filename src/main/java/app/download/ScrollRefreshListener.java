/*
 * Runs on every scroll change in the observed view tree and toggles pull-to-refresh on the
 * activity's SwipeRefreshLayout from the WebView's vertical scroll offset. Both swipeRefresh and
 * webView must be assigned before this listener fires.
 */
package app.download;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pe.cylenix.downloader.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ScrollRefreshListener implements ViewTreeObserver.OnScrollChangedListener {
    public final MainActivity activity;

    public ScrollRefreshListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onScrollChanged() {
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        SwipeRefreshLayout swipeRefreshLayout = mainActivity.swipeRefresh;
        // An unassigned property throws UninitializedPropertyAccessException instead of skipping
        // the update.
        if (swipeRefreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
            throw null;
        }
        // For example, scrollY 0 enables the gesture, while scrollY 1 disables it so a pull
        // mid-page scrolls the page.
        View webView = mainActivity.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        // Pull-to-refresh only while the page is scrolled to the top.
        swipeRefreshLayout.setEnabled(webView.getScrollY() == 0);
    }
}
