// Stand-in for Minecraft's GPU kind (com.mojang.renderpearl.api.device.DeviceType), for building and running Pure Metal here.
package com.mojang.renderpearl.api.device;

public enum DeviceType {
    INTEGRATED, DISCRETE, VIRTUAL, CPU, OTHER
}
