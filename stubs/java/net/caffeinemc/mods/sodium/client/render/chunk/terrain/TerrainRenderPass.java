// Stand-in for Sodium's terrain render pass (net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass), for building and running Pure Metal here.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public final class TerrainRenderPass {
    private final String name;
    private final boolean translucent;
    private final boolean fragmentDiscard;

    public TerrainRenderPass(String name, boolean translucent, boolean fragmentDiscard) {
        this.name = name;
        this.translucent = translucent;
        this.fragmentDiscard = fragmentDiscard;
    }

    public boolean isTranslucent() { return translucent; }
    public boolean supportsFragmentDiscard() { return fragmentDiscard; }
    @Override public String toString() { return name; }
}
