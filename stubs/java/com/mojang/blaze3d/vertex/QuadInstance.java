// Stand-in for Minecraft's per-quad vertex colors and light (com.mojang.blaze3d.vertex.QuadInstance), for building and running Pure Metal here.
package com.mojang.blaze3d.vertex;

/** Color (ARGB, default opaque white) and packed light of a quad's four vertices. */
public final class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};
    private final int[] lightCoords = new int[4];

    public int getColor(int vertex) {
        return colors[vertex];
    }

    public void setColor(int vertex, int argb) {
        colors[vertex] = argb;
    }

    public int getLightCoords(int vertex) {
        return lightCoords[vertex];
    }

    public void setLightCoords(int vertex, int light) {
        lightCoords[vertex] = light;
    }
}
