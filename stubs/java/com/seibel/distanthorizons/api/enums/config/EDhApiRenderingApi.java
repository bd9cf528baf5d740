// Stand-in for Distant Horizons' rendering API enum (com.seibel.distanthorizons.api.enums.config.EDhApiRenderingApi), for building and running Pure Metal here.
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiRenderingApi {
    OPENGL,
    VULKAN
}
