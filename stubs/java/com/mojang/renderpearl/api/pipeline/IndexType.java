// Stand-in for Minecraft's index type (com.mojang.renderpearl.api.pipeline.IndexType), for building and running Pure Metal here.
package com.mojang.renderpearl.api.pipeline;

public enum IndexType {
    SHORT, INT
}
