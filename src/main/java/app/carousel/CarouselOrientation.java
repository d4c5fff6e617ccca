/*
 * Pairs a CarouselLayoutManager with an integer mode and a fixed id, and derives a scroll offset
 * from that mode.
 */
package app.carousel;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselOrientation {
   public int mode;
   public CarouselLayoutManager layoutManager;
   public final int id;

   public CarouselOrientation(int id) {
      this.id = id;
   }

   /**
    * Mode 0 always yields 0. Any other mode yields the manager's n when z0() holds, and 0
    * otherwise.
    */
   public final int getScrollOffset() {
      switch(this.mode) {
      case 0:
         return 0;
      default:
         CarouselLayoutManager manager = this.layoutManager;
         return manager.z0() ? manager.n : 0;
      }
   }

   // Mode 1 maps to id 0, any other mode to id 1.
   public CarouselOrientation(CarouselLayoutManager layoutManager, int mode) {
      this((mode == 1) ? 0 : 1);
      this.mode = mode;
      this.layoutManager = layoutManager;
   }
}
