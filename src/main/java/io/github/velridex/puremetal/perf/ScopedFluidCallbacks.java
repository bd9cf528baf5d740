/*
 * Lets a bound value provide its own ScopedValue carrier. where asks a CarrierOwner for that
 * carrier and, for any other value, builds a fresh single-key binding with ScopedValue.where.
 */
package io.github.velridex.puremetal.perf;

/**
 * Scoped-value binding helper: a value that is a {@link CarrierOwner} supplies
 * its own carrier for the key instead of a fresh {@code ScopedValue.where(...)}.
 */
public final class ScopedFluidCallbacks {
    private ScopedFluidCallbacks() {}

    public interface CarrierOwner {
        /**
         * Receives the key so that the owner can build or reuse a carrier that binds that key.
         */
        ScopedValue.Carrier puremetal$fluidCarrier(ScopedValue<Object> key);
    }

    public record Binding(ScopedValue<Object> key, ScopedValue.Carrier carrier) {}

    public static ScopedValue.Carrier where(ScopedValue<Object> key, Object value) {
        return value instanceof CarrierOwner owner
                ? owner.puremetal$fluidCarrier(key)
                : ScopedValue.where(key, value);
    }
}
