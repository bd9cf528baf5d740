// Stand-in for Minecraft's backend hints (com.mojang.renderpearl.api.device.HintsAndWorkarounds), for building and running Pure Metal here.
package com.mojang.renderpearl.api.device;

public record HintsAndWorkarounds(boolean preferStagingUploads, boolean slowIndirectDraws, boolean unifiedMemory,
                                  boolean avoidPersistentMapping) {}
