package io.github.velridex.puremetal.backend;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuOutOfMemoryException;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.common.BaseGpuTexture;

import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.LoggerFactory;

final class MetalTexture extends BaseGpuTexture {
   private static final int MAX_SPARES = 6;

   private final MetalDevice device;
   /** Creation parameters kept for creating spare textures. */
   private final int formatCode;
   private final @GpuTexture.Usage int usageBits;
   private long handle;
   /** Bumped on every rotation; views rebuild themselves when they see this change. */
   int generation;
   private boolean closed;

   /**
    * Whether the current handle was presented directly and may still be read by the surface, so it must not be
    * written in place until the surface is done with it or the texture has rotated to another handle.
    */
   private boolean presented;

   /** Earlier handles kept for reuse by later rotations; released on close. */
   private final ArrayList<Long> spares = new ArrayList<>();

   MetalTexture(
           final MetalDevice device,
           final @GpuTexture.Usage int usage,
           final String label,
           final GpuFormat format,
           final int width,
           final int height,
           final int depthOrLayers,
           final int mipLevels
   ) {
      super(usage, label, format, width, height, depthOrLayers, mipLevels);
      this.device = device;
      this.usageBits = usage;
      int code = MetalConst.format(format);
      if (code < 0 || !MetalConst.isPixelFormatSupported(format)) {
         throw new IllegalArgumentException(
                 "Pure Metal can't create a " + format + " texture (\"" + label + "\"): Metal has no matching pixel format"
         );
      }
      this.formatCode = code;
      this.handle = MetalNative.textureCreate(device.handle(), code, width, height, depthOrLayers, mipLevels, usage);
      if (this.handle == 0L) {
         throw new GpuOutOfMemoryException("Could not create Metal texture \"" + label + "\" " + width + "x" + height);
      }
      device.label(this.handle, label);
      if (Debug.ENABLED) Debug.textureCount(label + " " + width + "x" + height, 1);
   }

   long handle() {
      return this.handle;
   }

   /** True if this texture may be presented directly: still open, a single layer and a single mip level. */
   boolean canPresentDirect() {
      return !this.closed && this.getDepthOrLayers() == 1 && this.getMipLevels() == 1;
   }

   /** Record that this texture was presented directly (see {@link #presented}). */
   void presentedDirect() {
      this.presented = true;
   }

   /**
    * Called before a write. Keeps writes off a directly presented texture that the surface is still reading.
    *
    * @param fullOverwrite true when the pending write replaces the whole texture, so the old contents needn't be copied
    */
   void beforeWrite(final boolean fullOverwrite) {
      if (!this.presented) {
         return;
      }
      long surface = this.device.presentSurface;
      if (surface != 0L && MetalNative.surfaceTextureBusy(surface, this.handle)) {
         FrameTrace.mark(FrameTrace.ROT_ENTER, 0L);
         try {
            if (this.rotateOrWait(surface, fullOverwrite)) {
               this.presented = false;
            }
         } finally {
            FrameTrace.mark(FrameTrace.ROT_EXIT, 0L);
         }
      } else {
         // No longer being read by the surface: safe to write in place.
         this.presented = false;
      }
   }

   /**
    * Moves writes to a spare texture, or else waits until the surface has finished reading the current one.
    * Returns false if the wait gave up.
    */
   private boolean rotateOrWait(final long surface, final boolean fullOverwrite) {
      long old = this.handle;
      if (this.rotate(surface)) {
         if (!fullOverwrite) {
            // Carry the current contents over to the new texture.
            MetalNative.copyTextureToTexture(this.device.handle(), old, this.handle, 0, 0, 0, 0, 0,
                    this.getWidth(0), this.getHeight(0)
            );
            this.device.directPresentFallback();
         }
         return true;
      }

      // No spare available: stop presenting directly and wait for the surface to finish reading.
      this.device.disableDirectPresent("no spare texture available");
      long start = System.nanoTime();
      boolean logged = false;
      while (MetalNative.surfaceTextureBusy(surface, old)) {
         long waited = System.nanoTime() - start;
         if (waited > 10_000_000_000L) { // write through
            LoggerFactory.getLogger(MetalTexture.class).error(
                    "Pure Metal: texture \"{}\" is still being presented after 10 s, writing anyway", this.getLabel()
            );
            return false;
         }
         if (!logged && waited > 250_000_000L) {
            logged = true;
            LoggerFactory.getLogger(MetalTexture.class).warn(
                    "Pure Metal: waiting for a present to finish reading texture \"{}\"", this.getLabel()
            );
         }
         LockSupport.parkNanos(100_000L);
      }
      return true;
   }

   /** Swap in an unread spare as the new current texture, creating one while there are fewer than MAX_SPARES. */
   private boolean rotate(final long surface) {
      long next = 0L;
      for (int i = 0; i < this.spares.size(); i++) {
         if (!MetalNative.surfaceTextureBusy(surface, this.spares.get(i))) {
            next = this.spares.remove(i);
            break;
         }
      }
      if (next == 0L) {
         if (this.spares.size() >= MAX_SPARES) {
            return false;
         }
         next = MetalNative.textureCreate(this.device.handle(), this.formatCode, this.getWidth(0), this.getHeight(0),
                 this.getDepthOrLayers(), this.getMipLevels(), this.usageBits
         );
         if (next == 0L) {
            return false;
         }
         this.device.label(next, this.getLabel());
      }
      this.spares.add(this.handle);
      this.handle = next;
      this.generation++;
      return true;
   }

   @Override
   public boolean isClosed() {
      return this.closed;
   }

   @Override
   public void close() {
      if (!this.closed) {
         this.closed = true;
         if (Debug.ENABLED) Debug.textureCount(this.getLabel() + " " + this.getWidth(0) + "x" + this.getHeight(0), -1);
         MetalNative.release(this.handle);
         for (long spare : this.spares) {
            MetalNative.release(spare);
         }
         this.spares.clear();
      }
   }
}
