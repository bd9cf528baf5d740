// Stand-in for Minecraft's translucency sort viewpoint (net.minecraft.client.renderer.chunk.TranslucencyPointOfView), for building and running Pure Metal here.
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.phys.Vec3;

/** The block the camera was in when translucent quads were last sorted; a new block means a re-sort. */
public final class TranslucencyPointOfView {
    private int x, y, z;
    private boolean set;

    /** Moves to the camera's block; returns whether it changed. */
    public boolean set(Vec3 camera) {
        int nx = (int) Math.floor(camera.x), ny = (int) Math.floor(camera.y), nz = (int) Math.floor(camera.z);
        boolean changed = !set || nx != x || ny != y || nz != z;
        x = nx; y = ny; z = nz; set = true;
        return changed;
    }

    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }

    public TranslucencyPointOfView copy() {
        TranslucencyPointOfView copy = new TranslucencyPointOfView();
        copy.x = x; copy.y = y; copy.z = z; copy.set = set;
        return copy;
    }
}
