// Stand-in for Minecraft's GPU allocation failure (com.mojang.renderpearl.api.device.GpuOutOfMemoryException), for building and running Pure Metal here.
package com.mojang.renderpearl.api.device;

public class GpuOutOfMemoryException extends RuntimeException {
    public GpuOutOfMemoryException(String message) {
        super(message);
    }
}
