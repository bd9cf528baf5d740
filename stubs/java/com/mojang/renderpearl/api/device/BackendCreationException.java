// Stand-in for Minecraft's backend start failure (com.mojang.renderpearl.api.device.BackendCreationException), for building and running Pure Metal here.
package com.mojang.renderpearl.api.device;

public class BackendCreationException extends Exception {
    private final Reason reason;

    public BackendCreationException(String message, Reason reason) {
        super(message);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }

    public enum Reason {
        PLATFORM_ERROR, UNSUPPORTED_DEVICE, OTHER
    }
}
