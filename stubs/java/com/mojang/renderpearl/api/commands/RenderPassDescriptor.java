// Stand-in for Minecraft's render pass description (com.mojang.renderpearl.api.commands.RenderPassDescriptor), for building and running Pure Metal here.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/** Attachments of a pass; an attachment with a clear value is cleared over renderArea, otherwise loaded. */
public record RenderPassDescriptor(Supplier<String> label, List<@Nullable Attachment<Optional<Vector4fc>>> colorAttachments,
                                   @Nullable Attachment<OptionalDouble> depthAttachment, RenderPass.RenderArea renderArea) {
    public record Attachment<T>(GpuTextureView textureView, T clearValue) {}
}
