/*
 * Reads and stores mesh bounds keyed by a layer object.
 */
package io.github.velridex.puremetal.perf;

import org.jspecify.annotations.Nullable;

/** Per-layer mesh bounds storage. */
public interface LayerBounds {
    @Nullable MeshBounds puremetal$bounds(Object layer);

    /**
     * Throws unless an implementer overrides it.
     */
    default void puremetal$setBounds(Object layer, @Nullable MeshBounds bounds) {
        throw new UnsupportedOperationException();
    }
}
