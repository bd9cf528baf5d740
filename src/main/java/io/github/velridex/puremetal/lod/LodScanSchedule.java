/*
 * A per-frame gate for the LOD scan, kept as a frame counter and a pending flag that shouldScan
 * reads each frame.
 */
package io.github.velridex.puremetal.lod;

/** Runs the LOD scan on movement, or every few frames when new mesh data is pending. */
public final class LodScanSchedule {
   private static final int INTERVAL = 20;

   private int frames;
   private boolean pending;

   /** Marks that new mesh data arrived since the last scan. */
   public void meshArrived() {
      this.pending = true;
   }

   /** Whether the expensive scan should run this frame. */
   public boolean shouldScan(boolean moved, boolean hasSections) {
      // Movement scans at once. Otherwise the counter must reach 20, and that check scans only if
      // mesh data is pending. With no sections nothing counts.
      if (!hasSections || !moved && ++this.frames < INTERVAL) {
         return false;
      }
      this.frames = 0;
      if (!moved && !this.pending) {
         return false;
      }
      this.pending = false;
      return true;
   }

   /** Makes the next frame scan instead of restarting the interval. */
   public void continueNextFrame() {
      this.frames = INTERVAL;
      this.pending = true;
   }
}
