// Stand-in for Minecraft's device description (com.mojang.renderpearl.api.device.DeviceInfo), for building and running Pure Metal here.
package com.mojang.renderpearl.api.device;

import java.util.Set;

/** backendName is the API's short name ("Metal", "OpenGL"); backendDescription is for display. */
public record DeviceInfo(String name, String vendorName, String backendDescription, boolean zeroToOneDepth,
                         String backendName, float backendVersion, DeviceLimits limits, DeviceFeatures features,
                         Set<String> enabledExtensions, HintsAndWorkarounds hints, DeviceType type) {}
