/*
 * Wraps a native view of a mip range of a MetalTexture. On each handle() call it compares the
 * texture's generation counter and rebuilds the view lazily when the texture has rotated to a new
 * handle.
 */
package io.github.velridex.puremetal.backend;

import com.mojang.renderpearl.backend.common.BaseGpuTextureView;

final class MetalTextureView extends BaseGpuTextureView {
   private long handle;
   /** Snapshot of the texture generation that {@link #handle} was derived from. */
   private int generation;
   private final int baseMip;
   private final int mips;
   private final boolean cube;
   private boolean closed;

   MetalTextureView(final MetalTexture texture, final int baseMipLevel, final int mipLevels) {
      super(texture, baseMipLevel, mipLevels);
      // Usage bit 0x10 makes this a cube view, passed to the native call as 1.
      this.cube = (texture.usage() & 0x10) != 0;
      this.baseMip = baseMipLevel;
      this.mips = mipLevels;
      this.generation = texture.generation;
      this.handle = MetalNative.textureView(texture.handle(), baseMipLevel, mipLevels, this.cube ? 1 : 0);
      if (this.handle == 0L) {
         throw new IllegalStateException("Could not create a view of texture \"" + texture.getLabel() + "\"");
      }
   }

   long handle() {
      if (this.closed) {
         throw new IllegalStateException("Texture view already closed");
      }
      MetalTexture texture = this.metalTexture();
      // A mismatch means the cached view was built on an earlier handle of the texture.
      if (texture.generation != this.generation) {
         // The texture was rotated to a new handle: rebuild this view on it, keeping the old view if that fails.
         long replacement = MetalNative.textureView(texture.handle(), this.baseMip, this.mips, this.cube ? 1 : 0);
         if (replacement != 0L) {
            // The old view is released only after a replacement exists. Because generation is left
            // unchanged on failure, a failed rebuild returns the previous view and retries on the
            // next call.
            MetalNative.release(this.handle);
            this.handle = replacement;
            this.generation = texture.generation;
         }
      }
      return this.handle;
   }

   MetalTexture metalTexture() {
      return (MetalTexture) this.texture();
   }

   @Override
   public boolean isClosed() {
      return this.closed;
   }

   @Override
   public void close() {
      if (!this.closed) {
         this.closed = true;
         MetalNative.release(this.handle);
      }
   }
}
