/*
 * Draws debug lines over a RecyclerView driven by a CarouselLayoutManager, one line for each entry
 * in the keylines list. The paint's width is reloaded from a dimension resource on every draw. For
 * each entry, the manager's y0() check picks the line's axis, and the orientation helper's mode
 * field decides which of the manager's accessors give the line's two ends.
 */
package app.carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import colors.ColorMath;

import com.google.android.material.carousel.CarouselLayoutManager;

import recycler.CanvasDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import pe.cylenix.downloader.R;

public final class CarouselDebugDecoration extends CanvasDecoration {
    public final Paint linePaint = new Paint();
    public final List keylines = Collections.unmodifiableList(new ArrayList());

    public CarouselDebugDecoration() {
        this.linePaint.setStrokeWidth(5.0f);
        this.linePaint.setColor(-65281);
    }

    @Override
    public final void onDraw(Canvas canvas, RecyclerView recyclerView) {
        // Read on every draw, this width replaces the 5-pixel stroke set in the constructor.
        float dimension = recyclerView.getResources().getDimension(R.dimen.m3_carousel_debug_keyline_width);
        Paint paint = this.linePaint;
        paint.setStrokeWidth(dimension);
        Iterator it = this.keylines.iterator();
        while (true) {
            if (!it.hasNext()) {
                return;
            }
            // The entry is only consumed to advance the iterator; its value does not change the
            // line that is drawn.
            it.next();
            ThreadLocal threadLocal = ColorMath.tempArray;
            // Blends each channel as (1 - t) * first + t * second with t = 0, so every channel
            // equals the first color's and the paint keeps the color set in the constructor.
            paint.setColor(Color.argb((int) ((1.0f - 0.0f) * Color.alpha(-65281) + Color.alpha(-16776961) * 0.0f), (int) ((1.0f - 0.0f) * Color.red(-65281) + Color.red(-16776961) * 0.0f), (int) ((1.0f - 0.0f) * Color.green(-65281) + Color.green(-16776961) * 0.0f), (int) ((1.0f - 0.0f) * Color.blue(-65281) + Color.blue(-16776961) * 0.0f)));
            // When y0() holds, the line is vertical at x = 0; otherwise it is horizontal at y = 0.
            if (((CarouselLayoutManager)recyclerView.getLayoutManager()).y0()) {
                int top = 0;
                CarouselOrientation orientation = ((CarouselLayoutManager)recyclerView.getLayoutManager()).p;
                // A nonzero mode starts the line at E(). Mode 0 runs it to o, and any other mode
                // stops B() short of o.
                if (orientation.mode != 0) {
                    top = orientation.layoutManager.E();
                }
                int bottom;
                CarouselOrientation orientation2 = ((CarouselLayoutManager)recyclerView.getLayoutManager()).p;
                if (orientation2.mode == 0) {
                    bottom = orientation2.layoutManager.o;
                } else {
                    CarouselLayoutManager manager = orientation2.layoutManager;
                    bottom = manager.o - manager.B();
                }
                canvas.drawLine(0.0f, top, 0.0f, bottom, paint);
            } else {
                int left = 0;
                CarouselOrientation orientation = ((CarouselLayoutManager)recyclerView.getLayoutManager()).p;
                // Mirrors the vertical case on the other axis: mode 0 starts at C() and ends D()
                // short of n, while any other mode spans 0 to n.
                if (orientation.mode == 0) {
                    left = orientation.layoutManager.C();
                }
                int right;
                CarouselOrientation orientation2 = ((CarouselLayoutManager)recyclerView.getLayoutManager()).p;
                if (orientation2.mode == 0) {
                    CarouselLayoutManager manager = orientation2.layoutManager;
                    right = manager.n - manager.D();
                } else {
                    right = orientation2.layoutManager.n;
                }
                canvas.drawLine(left, 0.0f, right, 0.0f, paint);
            }
        }
    }
}
