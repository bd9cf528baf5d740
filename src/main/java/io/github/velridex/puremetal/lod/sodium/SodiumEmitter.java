/*
 * Writes LOD mesh quads and water surfaces into Sodium's per-material chunk build buffers. A
 * caller gets the thread's single emitter through of, which points it at the current buffers and
 * an optional translucent collector. The caller then calls quad or waterTop for each face. Each
 * call fills the shared four-vertex scratch array and picks a material from the render layer,
 * sometimes swapping in a cached variant with an extra bit set. It then pushes the vertices into
 * the builder for the face's direction. The scratch arrays and material cache belong to the
 * instance, so one emitter serves one thread at a time, and the thread-local provides that.
 */
package io.github.velridex.puremetal.lod.sodium;

import io.github.velridex.puremetal.lod.CoarseMesher;
import io.github.velridex.puremetal.lod.LodTextureRepeat;

import java.util.IdentityHashMap;

import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.client.model.quad.properties.ModelQuadFacing;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildBuffers;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.buffers.ChunkModelBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.DefaultMaterials;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.chunk.translucent_sorting.TranslucentGeometryCollector;
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.LightCoordsUtil;

import org.joml.Vector3fc;

/**
 * Emitter writing quads straight into Sodium's chunk build buffers.
 *
 * <p>Model quads ({@link #quad}) take the quad's positions scaled by 2 and offset by the
 * given cell. Water tops ({@link #waterTop}) are pushed as an up-facing quad plus a
 * flipped, down-facing copy of the same quad.
 */
public final class SodiumEmitter implements CoarseMesher.Emitter, CoarseMesher.WaterEmitter {
    /** Per-thread: {@code of} repoints and reuses the instance instead of allocating per call. */
    private static final ThreadLocal<SodiumEmitter> LOCAL = ThreadLocal.withInitial(SodiumEmitter::new);

    /**
     * Scratch vertices reused by every call; each call overwrites them before pushing, so a push
     * must finish before the next quad is written.
     */
    private final ChunkVertexEncoder.Vertex[] vertices = ChunkVertexEncoder.Vertex.uninitializedQuad();
    /**
     * Holds the same Vertex objects as vertices in a different order, not copies; it is refilled
     * on every flipped push.
     */
    private final ChunkVertexEncoder.Vertex[] flipped = new ChunkVertexEncoder.Vertex[4];
    private ChunkBuildBuffers buffers;
    private TranslucentGeometryCollector collector;
    /**
     * Keyed by identity, so each distinct Material instance gets exactly one repeating variant per
     * thread's emitter.
     */
    private final IdentityHashMap<Material, Material> repeatMaterials = new IdentityHashMap<>();

    public static SodiumEmitter of(ChunkBuildBuffers buffers) {
        SodiumEmitter e = LOCAL.get();
        e.buffers = buffers;
        // Clears any collector left by an earlier caller on this thread, so the one-argument form
        // never hands quads to a stale collector.
        e.collector = null;
        return e;
    }

    /** With a collector, translucent water tops are offered to Sodium's translucent sorting. */
    public static SodiumEmitter of(ChunkBuildBuffers buffers, TranslucentGeometryCollector collector) {
        SodiumEmitter e = of(buffers);
        e.collector = collector;
        return e;
    }

    // Positions are the quad's model coordinates scaled by 2, offset by the cell.
    @Override
    public void quad(BakedQuad q, int cellX, int cellY, int cellZ, int[] colors, int[] lights) {
        // The quad's light emission level is folded into the packed light coord.
        int emission = q.materialInfo().lightEmission();
        for (int v = 0; v < 4; v++) {
            Vector3fc p = q.position(v);
            ChunkVertexEncoder.Vertex out = vertices[v];
            // Example: cellX 4 and a model x of 0.5 give 4 + 1.0 = 5.0, so a full 0..1 model span
            // covers 2 units.
            out.x = cellX + p.x() * 2.0f;
            out.y = cellY + p.y() * 2.0f;
            out.z = cellZ + p.z() * 2.0f;
            // Colors arrive as ARGB and are stored as ABGR; colors and lights must hold at least
            // four entries, one per vertex.
            out.color = ColorARGB.toABGR(colors[v]);
            // Ambient occlusion is fixed at 1.0, so no shading factor is applied to these
            // vertices.
            out.ao = 1.0f;
            long uv = q.packedUV(v);
            out.u = UVPair.unpackU(uv);
            out.v = UVPair.unpackV(uv);
            out.light = LightCoordsUtil.lightCoordsWithEmission(lights[v], emission);
        }
        Material material = DefaultMaterials.forChunkLayer(q.materialInfo().layer());
        if (LodTextureRepeat.ready(true) && LodTextureRepeat.eligible(q)) {
            material = repeating(material);
        }
        ChunkModelBuilder builder = buffers.get(material);
        // The vertex buffer is picked by the quad's face direction, then the sprite is registered
        // with the same builder.
        builder.getVertexBuffer(ModelQuadFacing.fromDirection(q.direction())).push(vertices, material);
        builder.addSprite(q.materialInfo().sprite());
    }

    // Horizontal water top at y + height spanning 2 units on x and z, pushed once facing
    // up and once as a flipped copy facing down.
    @Override
    public void waterTop(FluidModel model, int x, int y, int z, float height, int[] colors, int[] lights) {
        TextureAtlasSprite sprite = model.stillMaterial().sprite();
        Material material = DefaultMaterials.forChunkLayer(model.layer());
        // Unlike quad, water tops take the repeating material without a per-quad eligibility
        // check.
        if (LodTextureRepeat.ready(true)) {
            material = repeating(material);
        }
        float top = y + height;
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // Corner mapping: colors and lights index 0 is (x, z), 1 is (x, z+2), 2 is (x+2, z), 3 is
        // (x+2, z+2); U runs along x and V along z, so one copy of the sprite covers the 2×2 area.
        // Example: y 10 and height 0.875 give top 10.875.
        waterVertex(0, x + 2, top, z, colors[2], u1, v0, lights[2]);
        waterVertex(1, x, top, z, colors[0], u0, v0, lights[0]);
        waterVertex(2, x, top, z + 2, colors[1], u0, v1, lights[1]);
        waterVertex(3, x + 2, top, z + 2, colors[3], u1, v1, lights[3]);
        ChunkModelBuilder builder = buffers.get(material);
        // The sprite is registered once even though two faces are pushed.
        builder.addSprite(sprite);
        // Both faces use the same four vertices, so the down face has identical positions, colors,
        // UVs and light.
        pushWaterTop(builder, material, ModelQuadFacing.POS_Y, false);
        pushWaterTop(builder, material, ModelQuadFacing.NEG_Y, true);
    }

    private void waterVertex(int i, float x, float y, float z, int color, float u, float v, int light) {
        ChunkVertexEncoder.Vertex out = vertices[i];
        out.x = x;
        out.y = y;
        out.z = z;
        out.color = ColorARGB.toABGR(color);
        out.ao = 1.0f;
        out.u = u;
        out.v = v;
        out.light = light;
    }

    /** The flipped push reverses the winding (a,b,c,d -> a,d,c,b) so the quad faces the
     *  other way. Translucent pushes try the collector first; when it does not take the
     *  quad, it is pushed directly. */
    private void pushWaterTop(ChunkModelBuilder builder, Material material, ModelQuadFacing facing, boolean flip) {
        ChunkVertexEncoder.Vertex[] quad = vertices;
        if (flip) {
            quad = flipped;
            for (int i = 0; i < 4; i++) {
                // The slot is (4 - i) & 3: i values 0, 1, 2, 3 land in slots 0, 3, 2, 1.
                quad[(4 - i) & 3] = vertices[i];
            }
        }
        int normal = facing.getPackedAlignedNormal();
        // The collector is tried only for translucent materials when one was supplied; if
        // appendQuad returns false, the quad falls through to the direct push.
        if (material.isTranslucent() && collector != null && collector.appendQuad(quad, facing, normal)) {
            return;
        }
        builder.getVertexBuffer(facing).push(quad, material);
    }

    // Cached copy of the material with an extra bit (0x80) set.
    private Material repeating(Material material) {
        // The subclass keeps pass, alphaCutoff and mipped from the original and only ORs
        // SODIUM_FLAG into bits().
        return repeatMaterials.computeIfAbsent(material, original -> new Material(original.pass, original.alphaCutoff, original.mipped) {
            @Override
            public int bits() {
                return original.bits() | LodTextureRepeat.SODIUM_FLAG;
            }
        });
    }

}
