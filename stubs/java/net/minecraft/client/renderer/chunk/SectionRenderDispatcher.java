// Stand-in for Minecraft's section compile dispatcher (net.minecraft.client.renderer.chunk.SectionRenderDispatcher), for building and running Pure Metal here.
package net.minecraft.client.renderer.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Collection;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The render sections of a level, each rebuilt (on the calling thread) when marked dirty. */
public class SectionRenderDispatcher {
    private final BlockAndTintGetter level;
    private final SectionCompiler compiler;
    private final SectionBufferBuilderPack buffers = new SectionBufferBuilderPack();
    private final TranslucencyPointOfView pointOfView = new TranslucencyPointOfView();
    private final Long2ObjectLinkedOpenHashMap<RenderSection> sections = new Long2ObjectLinkedOpenHashMap<>();

    public SectionRenderDispatcher(BlockAndTintGetter level, SectionCompiler compiler) {
        this.level = level;
        this.compiler = compiler;
    }

    public RenderSection getOrCreate(int x, int y, int z) {
        return sections.computeIfAbsent(SectionPos.asLong(x, y, z), RenderSection::new);
    }

    public @Nullable RenderSection get(int x, int y, int z) { return sections.get(SectionPos.asLong(x, y, z)); }

    public Collection<RenderSection> sections() { return sections.values(); }

    /** Marks an existing section for a rebuild; returns false if there is none at that position. */
    public boolean setDirty(int x, int y, int z, boolean playerChanged) {
        RenderSection section = get(x, y, z);
        if (section != null) section.setDirty(playerChanged);
        return section != null;
    }

    public void setAllDirty() { sections.values().forEach(s -> s.setDirty(false)); }

    /** Rebuilds the dirty sections among {@code candidates} (player-changed ones first), at most {@code limit}; returns how many. */
    public int compileDirty(Iterable<RenderSection> candidates, Vec3 camera, int limit) {
        pointOfView.set(camera);
        int compiled = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (RenderSection section : candidates) {
                if (compiled >= limit) return compiled;
                if (section.isDirty() && section.isDirtyFromPlayer() == (pass == 0)) {
                    section.compile();
                    compiled++;
                }
            }
        }
        return compiled;
    }

    public class RenderSection {
        private final long sectionNode;
        private volatile SectionMesh sectionMesh = SectionMesh.UNCOMPILED;
        private boolean dirty = true, playerChanged;

        RenderSection(long sectionNode) { this.sectionNode = sectionNode; }

        public SectionMesh getSectionMesh() { return sectionMesh; }

        /** This section's packed {@link SectionPos}. */
        public long getSectionNode() { return sectionNode; }

        public BlockPos getOrigin() { return SectionPos.of(sectionNode).origin(); }

        public void setDirty(boolean playerChanged) {
            this.playerChanged = dirty ? this.playerChanged || playerChanged : playerChanged;
            this.dirty = true;
        }

        public boolean isDirty() { return dirty; }

        public boolean isDirtyFromPlayer() { return dirty && playerChanged; }

        void compile() {
            long start = System.nanoTime();
            SectionCompiler.Results results = compiler.compile(SectionPos.of(sectionNode), level, buffers);
            if (sectionMesh instanceof CompiledSectionMesh old) old.close();
            sectionMesh = new CompiledSectionMesh(pointOfView, results, start);
            dirty = playerChanged = false;
        }
    }
}
