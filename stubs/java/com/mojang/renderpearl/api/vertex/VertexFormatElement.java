// Stand-in for Minecraft's vertex attribute (com.mojang.renderpearl.api.vertex.VertexFormatElement), for building and running Pure Metal here.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

/** One attribute: its shader location, format and byte offset in the vertex. */
public record VertexFormatElement(String name, int location, GpuFormat format, int offset) {}
