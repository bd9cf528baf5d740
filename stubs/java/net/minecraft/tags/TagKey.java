// Stand-in for Minecraft's tag key (net.minecraft.tags.TagKey), for building and running Pure Metal here.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location) {
    public static <T> TagKey<T> create(Identifier location) { return new TagKey<>(location); }
}
