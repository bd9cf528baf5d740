/*
 * Adapts vanilla baked quads and fluid output to the coarse mesher's emitter interfaces, scaling
 * each quad to twice its size and writing two-block water tops. One instance per thread is reused:
 * of or ofFluid binds the current output, quad and waterTop write into it, and end unbinds
 * everything. Scaled quads are cached by identity for the current output, so a source quad that
 * repeats is rebuilt only once.
 */
package io.github.velridex.puremetal.lod;

import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;

import net.minecraft.client.renderer.block.BlockQuadOutput;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Vanilla block-model geometry feeding the coarse mesher. */
public final class VanillaEmitter implements CoarseMesher.Emitter, CoarseMesher.WaterEmitter {
   /**
    * Each thread gets its own instance, so the mutable QuadInstance and the cache are never shared
    * between threads.
    */
   private static final ThreadLocal<VanillaEmitter> LOCAL = ThreadLocal.withInitial(VanillaEmitter::new);

   private final QuadInstance instance = new QuadInstance();
   private final IdentityHashMap<BakedQuad, BakedQuad> scaledQuads = new IdentityHashMap<>();
   private BlockQuadOutput output;
   private FluidRenderer.Output fluidOutput;

   public static VanillaEmitter of(BlockQuadOutput output) {
      var e = LOCAL.get();
      if (e.output != output) {
         // a different output starts with a fresh quad cache
         e.scaledQuads.clear();
      }
      e.output = output;
      return e;
   }

   public static VanillaEmitter ofFluid(FluidRenderer.Output output) {
      var e = LOCAL.get();
      // Binding a fluid output leaves the block output and the quad cache as they are.
      e.fluidOutput = output;
      return e;
   }

   public static void end() {
      var e = LOCAL.get();
      e.output = null;
      e.fluidOutput = null;
      // the thread keeps no outputs or scaled quads between jobs
      e.scaledQuads.clear();
   }

   @Override
   public void quad(BakedQuad q, int cellX, int cellY, int cellZ, int[] colors, int[] lights) {
      // Colors and lights are per vertex, at indexes 0 to 3, so both arrays need at least four
      // entries.
      for (int v = 0; v < 4; v++) {
         this.instance.setColor(v, colors[v]);
         this.instance.setLightCoords(v, lights[v]);
      }
      // Cache each quad scaled up two-fold, with its UVs marked for repeating where eligible.
      BakedQuad scaled = this.scaledQuads.get(q);
      if (scaled == null) {
         // Whether UVs are marked is decided only when a quad is first cached. A later change in
         // LodTextureRepeat readiness does not affect quads already in the cache.
         boolean repeat = LodTextureRepeat.ready(false) && LodTextureRepeat.eligible(q);
         scaled = new BakedQuad(
            doubled(q.position0()), doubled(q.position1()), doubled(q.position2()), doubled(q.position3()),
            repeat ? LodTextureRepeat.mark(q.packedUV0()) : q.packedUV0(),
            repeat ? LodTextureRepeat.mark(q.packedUV1()) : q.packedUV1(),
            repeat ? LodTextureRepeat.mark(q.packedUV2()) : q.packedUV2(),
            repeat ? LodTextureRepeat.mark(q.packedUV3()) : q.packedUV3(),
            q.direction(), q.materialInfo()
         );
         // The cache is capped at 128 entries by clearing all of it rather than evicting one, so
         // the quads that follow are rebuilt.
         if (this.scaledQuads.size() >= 128) {
            this.scaledQuads.clear();
         }
         this.scaledQuads.put(q, scaled);
      }
      this.output.put(cellX, cellY, cellZ, scaled, this.instance);
   }

   /** One upward two-block plane, drawn from above and below. */
   @Override
   public void waterTop(FluidModel model, int x, int y, int z, float height, int[] colors, int[] lights) {
      VertexConsumer builder = this.fluidOutput.getBuilder(model.layer());
      TextureAtlasSprite sprite = model.stillMaterial().sprite();
      // U is offset by 2 when texture repeat is active
      float shift = LodTextureRepeat.ready(false) ? 2F : 0F;
      float u0 = sprite.getU0() + shift;
      float u1 = sprite.getU1() + shift;
      float v0 = sprite.getV0();
      float v1 = sprite.getV1();
      // The plane spans x to x+2 and z to z+2. For example, y 64 with height 0.9 puts it at 64.9.
      float top = y + height;
      // The top face takes corners in the order 0, 1, 3, 2 with normal +Y, and colors and lights
      // are indexed to match those corners.
      vertex(builder, x, top, z, colors[0], u0, v0, lights[0], 1F);
      vertex(builder, x, top, z + 2, colors[1], u0, v1, lights[1], 1F);
      vertex(builder, x + 2, top, z + 2, colors[3], u1, v1, lights[3], 1F);
      vertex(builder, x + 2, top, z, colors[2], u1, v0, lights[2], 1F);
      // Back face: same corners in reverse order, facing down.
      vertex(builder, x, top, z, colors[0], u0, v0, lights[0], -1F);
      vertex(builder, x + 2, top, z, colors[2], u1, v0, lights[2], -1F);
      vertex(builder, x + 2, top, z + 2, colors[3], u1, v1, lights[3], -1F);
      vertex(builder, x, top, z + 2, colors[1], u0, v1, lights[1], -1F);
   }

   private static void vertex(
      VertexConsumer builder, float x, float y, float z, int color, float u, float v, int light, float ny
   ) {
      // The normal has only a Y component, +1 for the top face and -1 for the back face, and the
      // overlay is always NO_OVERLAY.
      builder.addVertex(
         x, y, z, color, u, v, OverlayTexture.NO_OVERLAY, light, 0F, ny, 0F
      );
   }

   private static Vector3f doubled(Vector3fc p) {
      // The position is copied first, so the source quad's vectors are not changed. For example,
      // (0.5, 1, 0) becomes (1, 2, 0).
      return new Vector3f(p).mul(2F);
   }
}
