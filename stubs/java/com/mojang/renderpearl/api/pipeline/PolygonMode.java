// Stand-in for Minecraft's polygon mode (com.mojang.renderpearl.api.pipeline.PolygonMode), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

public enum PolygonMode {
    FILL, WIREFRAME
}
