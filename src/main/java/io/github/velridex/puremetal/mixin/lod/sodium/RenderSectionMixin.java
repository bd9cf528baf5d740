/*
 * Gives each Sodium RenderSection its own LodState storage: a byte state and a requested flag,
 * read and written directly by the interface methods with no checks.
 */
package io.github.velridex.puremetal.mixin.lod.sodium;

import io.github.velridex.puremetal.lod.LodState;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = RenderSection.class, remap = false)
public abstract class RenderSectionMixin implements LodState {
    /**
     * Java defaults this byte field to zero, so a new section starts at state zero with the
     * requested flag false.
     */
    @Unique private byte puremetal$lod;
    @Unique private boolean puremetal$requested;

    @Override public byte puremetal$lodState() { return puremetal$lod; }
    @Override public void puremetal$setLodState(byte state) { puremetal$lod = state; }
    @Override public boolean puremetal$lodRequested() { return puremetal$requested; }
    @Override public void puremetal$setLodRequested(boolean requested) { puremetal$requested = requested; }
}
