/*
 * Gives Sodium's default fluid render context a ScopedValue carrier that binds a given key to this
 * context. The carrier for the first key seen is cached in a volatile field, so later calls with
 * that same key reuse it.
 */
package io.github.velridex.puremetal.mixin.perf.sodium;

import io.github.velridex.puremetal.perf.ScopedFluidCallbacks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(
        targets = "net.caffeinemc.mods.sodium.fabric.render.FluidRendererImpl$DefaultRenderContext",
        remap = false
)
public abstract class FluidDefaultContextMixin implements ScopedFluidCallbacks.CarrierOwner {
    @Unique
    private volatile ScopedFluidCallbacks.Binding puremetal$fluidBinding;

    @Override
    public ScopedValue.Carrier puremetal$fluidCarrier(ScopedValue<Object> key) {
        ScopedFluidCallbacks.Binding binding = puremetal$fluidBinding;

        if (binding != null && binding.key() == key)
            return binding.carrier();

        // Any key other than the cached one gets a fresh carrier on every call.
        ScopedValue.Carrier carrier = ScopedValue.where(key, this);

        // Only the first key's carrier is cached.
        if (binding == null)
            puremetal$fluidBinding = new ScopedFluidCallbacks.Binding(key, carrier);

        return carrier;
    }
}
