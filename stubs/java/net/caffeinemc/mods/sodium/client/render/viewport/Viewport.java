// Stand-in for Sodium's viewport (net.caffeinemc.mods.sodium.client.render.viewport.Viewport), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.viewport;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Where the camera looks from this frame. */
public final class Viewport {
    private final Vector3d position;

    public Viewport(Vector3dc position) {
        this.position = new Vector3d(position);
    }

    public Vector3dc getPosition() { return position; }

    /** Squared distance from the camera to the centre of the section at these section coordinates. */
    public double sectionDistanceSquared(int sectionX, int sectionY, int sectionZ) {
        return position.distanceSquared((sectionX << 4) + 8.0, (sectionY << 4) + 8.0, (sectionZ << 4) + 8.0);
    }
}
