// Stand-in for Minecraft's device features (com.mojang.renderpearl.api.device.DeviceFeatures), for building and running Pure Metal here.
package com.mojang.renderpearl.api.device;

public record DeviceFeatures(boolean multiDraw, boolean indirectDraw, boolean firstInstance, boolean texelBuffers,
                             boolean anisotropicFiltering, boolean timestampQueries, boolean pushConstants, boolean wireframe) {}
