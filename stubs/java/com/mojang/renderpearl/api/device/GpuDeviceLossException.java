// Stand-in for Minecraft's device loss (com.mojang.renderpearl.api.device.GpuDeviceLossException), for building and running Pure Metal here.
package com.mojang.renderpearl.api.device;

public class GpuDeviceLossException extends RuntimeException {
    public GpuDeviceLossException(String message) {
        super(message);
    }
}
