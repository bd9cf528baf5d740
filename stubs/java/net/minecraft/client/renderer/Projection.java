// Stand-in for Minecraft's projection (net.minecraft.client.renderer.Projection), for building and running Pure Metal here.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

/** A perspective projection with reversed depth (near maps to 1, far to 0); the version changes with every setup. */
public class Projection {
    private float zNear = 0.05F, zFar = 256.0F, width = 1.0F, height = 1.0F, fov = 70.0F;
    private boolean invertY;
    private long matrixVersion;

    public Projection() {}

    public void setupPerspective(float zNear, float zFar, float fov, float width, float height, boolean invertY) {
        this.zNear = zNear; this.zFar = zFar; this.fov = fov;
        this.width = width; this.height = height; this.invertY = invertY;
        matrixVersion++;
    }

    public Matrix4f getMatrix(Matrix4f dest) {
        dest.setPerspective((float) Math.toRadians(fov), width / height, zFar, zNear, true);
        return invertY ? dest.scaleLocal(1.0F, -1.0F, 1.0F) : dest;
    }

    public long getMatrixVersion() { return matrixVersion; }

    public float zNear() { return zNear; }
    public float zFar() { return zFar; }
    public float width() { return width; }
    public float height() { return height; }
    public float fov() { return fov; }
    public boolean invertY() { return invertY; }
}
