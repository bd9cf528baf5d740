/*
 * Each frame the renderer calls prepareFrame, rebuilds targets through resized when takeDirty
 * reports a change, then brackets the world render with begin, an optional prepareTemporal and
 * end. begin swaps the scaled target into main so the existing world rendering draws at reduced
 * size unchanged, and end swaps it back before upscaling; swapped records which side main
 * currently holds. The temporal flags are committed at begin, may be withdrawn by a failed
 * preparation, and are always cleared in end or releaseWorld. Leaving a level, or running at 100
 * %, releases the world target and the upscaler's resources.
 */
package io.github.velridex.puremetal.scale;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;

import io.github.velridex.puremetal.backend.MetalUpscaler;

import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/**
 * Renders the world into an internally scaled target, then upscales it into the main target so the HUD and
 * menus stay full resolution. The upscale runs on the temporal upscaler when it applies, otherwise on the
 * spatial path (MetalFX or bilinear).
 *
 * <p>While the scale is below 100 % the 3D HUD target and the level renderer's targets are resized to the
 * scaled size; otherwise the scaled world target is released. The main target is never resized here.
 */
public final class RenderScale {
	/** The internal-resolution world target while scaled; null otherwise. */
	private static @Nullable TextureTarget world;

	/** True while the world-phase render is rerouted to {@link #world} (between begin and end). */
	private static boolean swapped;

	/** Set when the scale or resolution changes; the renderer calls {@link #takeDirty()} to rebuild buffers. */
	private static boolean dirty = true;

	/** Whether a level was rendered last frame, for the enter/exit transitions. */
	private static boolean hadLevel;

	/** Whether the current frame rides the temporal upscaler (committed at {@link #begin}). */
	private static boolean temporal;

	/** Whether the temporal upscaler was begun for the current frame. */
	private static boolean temporalBegun;

	/** The path the last scaled frame actually used. */
	private static volatile ScaleConfig.@Nullable Upscaler lastUsed;

	/**
	 * The hand's depth source for the temporal upscale: the 3D HUD target when post effects run,
	 * otherwise null so that end falls back to the world target.
	 */
	private static @Nullable RenderTarget handTarget;

	private RenderScale() {
	}

	/** True when rendering at a scale below 100 % on a supported upscaler. */
	public static boolean enabled() {
		return ScaleConfig.scale() < 100 && MetalUpscaler.active();
	}

	/** Scales a main-target dimension by the world scale (identity when not enabled). */
	public static int scaled(int size) {
		// Rounded and kept at least 1 pixel. Example: 2560 wide at 70 % gives 1792 on a spatial
		// path, and 896 on the temporal path with output ratio 0.5.
		return enabled() ? Math.max(1, Math.round(size * ScaleConfig.worldFraction(ScaleConfig.scale()))) : size;
	}

	static void markDirty() {
		dirty = true;
	}

	/** True once after a scale/resolution change. */
	public static boolean takeDirty() {
		// Reads and clears in one call, so only the first caller after a change sees true.
		boolean d = dirty;
		dirty = false;
		return d;
	}

	/**
	 * Reconciles the world target (creating, resizing or releasing it), the 3D HUD target and the level
	 * renderer's targets with the scaled size of the given window size.
	 */
	public static void resized(RenderTarget main, RenderTarget hud3dTarget, LevelRenderer levelRenderer, int width, int height, boolean hasLevel) {
		if (enabled() && hasLevel) {
			int w = scaled(width);
			int h = scaled(height);
			hud3dTarget.resize(w, h);
			levelRenderer.resize(w, h);
			if (world == null) {
				// Created lazily on the first scaled resize, with 8-bit RGBA color and 32-bit
				// float depth.
				world = new TextureTarget("Pure Metal world", w, h, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
			} else {
				world.resize(w, h);
			}
		} else {
			releaseWorld(main);
		}
	}

	/**
	 * Once per frame: refreshes the effective upscaler, runs the automatic scale controller, releases the
	 * scaled resources when leaving a level and marks the targets dirty when they no longer fit.
	 */
	public static void prepareFrame(RenderTarget main, boolean hasLevel) {
		// The effective path and output ratio are settled first, so the automatic controller below
		// compares against this frame's values.
		if (ScaleConfig.refreshEffective()) {
			dirty = true;
		}
		AutoScale.frame(hasLevel);
		if (!hasLevel) {
			// hadLevel also covers the first frame after a level ends, even when no world target
			// was ever created.
			if (world != null || hadLevel) {
				releaseWorld(main);
				MetalUpscaler.trimPoolIfActive();
			}
		} else if (!hadLevel && enabled()) {
			dirty = true; // entered a level while scaled
		} else if (enabled() ? !ready(main) : world != null) {
			// When unscaled, a leftover world target also counts as not fitting, so the renderer's
			// rebuild releases it through resized.
			dirty = true; // the world target no longer matches the current scale or size
		}
		hadLevel = hasLevel;
	}

	/** Release every retained scaled resource. */
	private static void releaseWorld(RenderTarget main) {
		temporal = false;
		temporalBegun = false;
		handTarget = null;
		TemporalUpscaler.cancel();
		if (world != null) {
			// Swapping back first means main again holds its own textures before the world's
			// buffers are destroyed.
			if (swapped) {
				((TargetSwap) main).puremetal$swapWith(world);
				swapped = false;
			}
			world.destroyBuffers();
			world = null;
		}
		MetalUpscaler.releaseResources();
	}

	/** The render path the last scaled frame used, or null when no scaled frame has run yet. */
	public static ScaleConfig.@Nullable Upscaler lastUsedUpscaler() {
		return lastUsed;
	}

	/** True when the scaled world target exists and still matches {@code main}'s scaled size. */
	public static boolean ready(RenderTarget main) {
		return enabled() && world != null && world.width == scaled(main.width) && world.height == scaled(main.height);
	}

	/**
	 * Begins the internal world pass: swaps the scaled target into {@code main} and clears its color and
	 * depth before the world renders. Balance with {@link #end} every frame.
	 */
	public static void begin(RenderTarget main, Vector4fc clearColor) {
		if (swapped) {
			return; // already inside the scaled world pass
		}
		if (!ready(main)) {
			TemporalUpscaler.cancel();
			return; // keep this frame unscaled
		}
		// Temporal is used only when its output is strictly larger than the scaled target;
		// otherwise the frame takes the spatial path.
		temporal = ScaleConfig.effectiveUpscaler() == ScaleConfig.Upscaler.TEMPORAL && temporalUpscales(main);
		((TargetSwap) main).puremetal$swapWith(world);
		swapped = true;
		temporalBegun = temporal;
		handTarget = null;
		if (temporal) {
			TemporalUpscaler.beginFrame(main.width, main.height);
		} else {
			TemporalUpscaler.cancel();
		}
		// Clears what main now refers to, which after the swap is the scaled world target.
		RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
				main.getColorTexture(), clearColor, main.getDepthTexture(), 0.0D);
	}

	/** Whether the temporal output is larger than the scaled world target on both axes. */
	private static boolean temporalUpscales(RenderTarget main) {
		float output = ScaleConfig.temporalOutputScale();
		// Ratios at or above 0.999 use the exact main size to avoid rounding drift. Example:
		// 2560×1440 at ratio 0.5 gives 1280×720, larger than the 896×504 world target at 70 %.
		int outW = output < 0.999F ? Math.round(main.width * output) : main.width;
		int outH = output < 0.999F ? Math.round(main.height * output) : main.height;
		return outW > world.width && outH > world.height;
	}

	/** Whether the current frame targets the temporal upscaler (between {@link #begin} and {@link #end}). */
	public static boolean temporalFrame() {
		return swapped && temporal;
	}

	/**
	 * Prepares the temporal upscaler for the current frame. A preparation failure drops only this frame
	 * to the spatial path.
	 */
	public static void prepareTemporal(RenderTarget main, RenderTarget hud3d, boolean postEffects) {
		if (swapped && temporal) {
			// With post effects the hand depth comes from the 3D HUD target, otherwise from the world target.
			handTarget = postEffects ? hud3d : null;
			if (!TemporalUpscaler.prepare(main.getDepthTextureView(), main.getColorTextureView(), world.getColorTextureView())) {
				// temporalBegun stays true, so end still cancels the begun temporal frame before
				// its spatial upscale.
				temporal = false;
			}
		}
	}

	/**
	 * Ends the internal world pass and upscales the result into {@code main}, temporally when possible and
	 * spatially otherwise. Returns false when no scaled pass was running.
	 */
	public static boolean end(RenderTarget main) {
		if (!swapped) return false;
		swapped = false;

		((TargetSwap) main).puremetal$swapWith(world);

		// Hook integrity matters only when the temporal upscaler was begun this frame.
		boolean hooks = !temporalBegun || TemporalUpscaler.hooksIntact();
		// The hand depth is only passed when it matches the world target's size.
		RenderTarget handDepth = handTarget != null ? handTarget : world;
		boolean done = temporal && hooks
				&& TemporalUpscaler.upscale(world.getColorTextureView(),
				handDepth.width == world.width && handDepth.height == world.height ? handDepth.getDepthTextureView() : null,
				main.getColorTextureView());
		// The per-frame flags are cleared before the path is chosen, so nothing from this frame
		// carries into the next begin.
		temporal = false;
		temporalBegun = false;
		handTarget = null;
		if (done) {
			lastUsed = ScaleConfig.Upscaler.TEMPORAL;
		} else {
			// Spatial fallback / non-temporal path.
			TemporalUpscaler.cancel();
			boolean spatial = MetalUpscaler.upscale(world.getColorTextureView(), main.getColorTextureView(),
					ScaleConfig.effectiveUpscaler() == ScaleConfig.Upscaler.METALFX,
					ScaleConfig.sharpening().amount);
			// A true result is recorded as MetalFX, anything else as the bilinear copy.
			lastUsed = spatial ? ScaleConfig.Upscaler.METALFX : ScaleConfig.Upscaler.BILINEAR;
		}
		return true;
	}
}
