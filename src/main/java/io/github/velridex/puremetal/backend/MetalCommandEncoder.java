/*
 * Records GPU work for a Metal device through MetalNative calls, grouping it into numbered submits
 * that start at 1 and only count up. Commands are either render passes, of which at most one is
 * open at a time, or clears and transfers, which are refused while a pass is open. Uploads are
 * staged through the encoder's transient memory, and every write tells the target buffer or
 * texture first via use, beforeWrite or markGpuWritten. submit() closes the current submit, caps
 * how many older submits may still be running, gathers profiling counters and then runs the
 * callbacks whose submit the GPU has finished. destroy() follows the same order once more and then
 * frees the transient memory.
 */
package io.github.velridex.puremetal.backend;

import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.buffers.TransientMemory;
import com.mojang.renderpearl.api.commands.GpuFence;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.device.GpuDeviceLossException;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.RenderPassBackend;

import io.github.velridex.puremetal.bench.Bench;
import io.github.velridex.puremetal.bench.SubmissionProfile;
import io.github.velridex.puremetal.bench.TerrainProbeProfile;
import io.github.velridex.puremetal.perf.TerrainProbeScope;
import io.github.velridex.puremetal.scale.AutoScale;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

final class MetalCommandEncoder implements CommandEncoderBackend {
	private static final Logger LOGGER = LogUtils.getLogger();

	// How many submits may be recording/executing at once. The default is 2.
	// Tunable via -Dpuremetal.submitsInFlight (1 = fully serial, 3..4 more pipeline depth).
	static final long SUBMITS_IN_FLIGHT = Math.clamp(Long.getLong("puremetal.submitsInFlight", 2L), 1L, 4L);

	// A hung GPU is a bug worth failing loudly; never block the render thread forever.
	private static final long SUBMIT_TIMEOUT_NS = 5_000_000_000L;

	private final MetalDevice device;
	// Staging and scratch memory for the commands recorded by this encoder.
	private final MetalTransientMemory transientMemory;

	// A callback to run once the submit it was queued in has completed.
	private record Deferred(long submitIndex, Runnable action) {
	}

	/**
	 * Callbacks are added with the current submit index, which never decreases, so the queue stays
	 * sorted by index and runCompleted can stop at the first entry that is not yet done.
	 */
	private final ArrayDeque<Deferred> deferred = new ArrayDeque<>();
	/**
	 * Index of the submit being recorded now. Starting at 1 keeps the wait target in submit() at
	 * or below zero for the first submits, so those never block.
	 */
	private long currentSubmitIndex = 1;
	/**
	 * Non-null only between createRenderPass and submitRenderPass; every other command checks it
	 * through checkNotInRenderPass.
	 */
	@Nullable
	private MetalRenderPass currentRenderPass;
	/**
	 * Makes the unaligned-write notice log only once for the lifetime of this encoder.
	 */
	private boolean warnedUnalignedWrite;

	MetalCommandEncoder(MetalDevice device) {
		this.device = device;
		// recordingSubmit is static, so it has to be set before the transient memory is built and
		// before any buffer write is recorded against this encoder.
		MetalBuffer.recordingSubmit = currentSubmitIndex;
		this.transientMemory = new MetalTransientMemory(device, this);
	}

	long handle() {
		return this.device.handle();
	}

	MetalDevice device() {
		return this.device;
	}

	/**
	 * The action does not run here; it runs from runCompleted in a later submit() or in destroy(),
	 * once the native completed count reaches the submit that was being recorded when it was
	 * queued.
	 */
	void runWhenSubmitDone(Runnable action) {
		this.deferred.add(new Deferred(this.currentSubmitIndex, action));
	}

	private void runCompleted() {
		runCompleted(MetalNative.completed(handle()));
	}

	/**
	 * Pops and runs every callback whose submit index is at or below completed. Each entry is
	 * removed before it runs, so a callback that throws is never run again. The first failure is
	 * kept and later ones are attached to it as suppressed, so every ready callback still runs
	 * before anything is rethrown. The identity check avoids addSuppressed on the same throwable,
	 * which would itself throw.
	 */
	private void runCompleted(long completed) {
		Throwable failure = null;
		while (!this.deferred.isEmpty() && this.deferred.peekFirst().submitIndex() <= completed) {
			try {
				this.deferred.pollFirst().action().run();
			} catch (RuntimeException | Error error) {
				if (failure == null) {
					failure = error;
				} else if (failure != error) {
					failure.addSuppressed(error);
				}
			}
		}
		// Only RuntimeException and Error are caught, so these two checks rethrow every failure
		// with its own type and no wrapping.
		if (failure instanceof RuntimeException error) {
			throw error;
		}
		if (failure instanceof Error error) {
			throw error;
		}
	}

	private void checkNotInRenderPass(String what) {
		if (this.currentRenderPass != null) {
			throw new IllegalStateException("Cannot " + what + " while inside a render pass");
		}
	}

	/// Teardown could not confirm that the GPU has finished this encoder's work;
	/// the transient memory is left alive instead of being destroyed.
	static final class NotDrainedException extends IllegalStateException {
		NotDrainedException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Ends any open pass, then submits the current index without advancing it, and waits for that
	 * submit, falling back to a full idle wait. Any exception on that path becomes a
	 * NotDrainedException that keeps its cause and leaves the transient memory allocated.
	 */
	void destroy() {
		long last = this.currentSubmitIndex;
		boolean drained;
		try {
			if (this.currentRenderPass != null) {
				this.currentRenderPass.end();
				MetalNative.passEnd(handle());
				this.currentRenderPass = null;
			}
			MetalNative.submit(handle(), last);
			this.transientMemory.endSubmit();
			// The GPU counts as drained if either wait returns nonzero; waitIdle is called only
			// when the bounded wait for the last submit fails.
			drained = MetalNative.waitSubmit(handle(), last, SUBMIT_TIMEOUT_NS) != 0
					|| MetalNative.waitIdle(handle()) != 0;
		} catch (Throwable error) {
			throw new NotDrainedException("Pure Metal: GPU shutdown state unknown; scratch retained", error);
		}
		// Scratch must not be freed while the GPU may still read it.
		if (!drained) {
			throw new NotDrainedException("Pure Metal: GPU shutdown could not drain; scratch retained", null);
		}
		try {
			// Passes the last index directly instead of asking the device, so every queued
			// callback runs. The finally frees the transient memory even if a callback throws.
			runCompleted(last);
		} finally {
			this.transientMemory.destroy();
		}
	}

	//
	// RenderPass commands
	//

	@Override
	public void submit() {
		// Staging is closed out first so that everything uploaded for this submit is part of what
		// the native submit sends.
		checkNotInRenderPass("submit");
		this.transientMemory.endSubmit();
		MetalNative.submit(handle(), this.currentSubmitIndex);
		Debug.endSubmit(this.currentSubmitIndex, Debug.ENABLED ? MetalNative.deviceAllocatedSize(this.device.handle()) : 0);
		// From here on currentSubmitIndex names the next submit, which is what fences created
		// earlier compare against.
		this.currentSubmitIndex++;
		// Buffer writes from here on belong to the next submit.
		MetalBuffer.recordingSubmit = this.currentSubmitIndex;
		// Device failure is checked only after the submit has been handed over and the index has
		// already moved on.
		if (MetalNative.deviceFailed(handle()) != 0) {
			throw new GpuDeviceLossException("Metal command buffer failed: " + lastError());
		}
		if (TerrainProbeScope.ENABLED) {
			try (MemoryStack stack = MemoryStack.stackPush()) {
				// The native side fills six longs, which are passed in order to
				// TerrainProbeProfile.record.
				LongBuffer stats = stack.mallocLong(6);
				MetalNative.takeProbeStats(handle(), MemoryUtil.memAddress(stats));
				TerrainProbeProfile.record(stats.get(0), stats.get(1), stats.get(2),
						stats.get(3), stats.get(4), stats.get(5));
			}
		}

		// Bound the submits in flight to SUBMITS_IN_FLIGHT.
		long waitFor = this.currentSubmitIndex - SUBMITS_IN_FLIGHT;
		// Timed only so that the profile and bench paths can report how long the wait below
		// blocked.
		long waitStart = System.nanoTime();
		// Trace marks 2 and 3 bracket the wait for the older submit.
		FrameTrace.mark(FrameTrace.WAIT_ENTER, waitFor);
		// Waits for the submit SUBMITS_IN_FLIGHT behind the new index. With 2, finishing submit 5
		// moves the index to 6 and waits for submit 4. With 1 it waits for submit 5 itself, which
		// makes every submit fully serial.
		if (waitFor > 0 && MetalNative.waitSubmit(handle(), waitFor, SUBMIT_TIMEOUT_NS) == 0) {
			throw new IllegalStateException("Pure Metal: the GPU did not finish submit " + waitFor + " within 5s");
		}
		FrameTrace.mark(FrameTrace.WAIT_EXIT, waitFor);
		// When neither bench nor submission profiling is on, the native counters are left unread
		// except for GPU time while auto-scale is sampling. Otherwise every counter is taken on
		// each submit.
		if (Bench.SECONDS <= 0 && !SubmissionProfile.ENABLED) {
			// Without profiling, GPU time is only read while auto-scale is sampling.
			if (AutoScale.sampling()) {
				AutoScale.addGpuNs(MetalNative.takeGpuNs(handle()) + MetalNative.takeUploadGpuNs(handle()));
			}
		} else {
			long wait = System.nanoTime() - waitStart;
			long gpu = MetalNative.takeGpuNs(handle());
			long gpuFrames = MetalNative.takeGpuFrames(handle());
			long uploadGpu = MetalNative.takeUploadGpuNs(handle());
			AutoScale.addGpuNs(gpu + uploadGpu);
			long uploads = MetalNative.takeUploadGpuCommands(handle());
			long spanNs = MetalNative.takeProfileStat(handle(), 0);
			long fragTailNs = MetalNative.takeProfileStat(handle(), 1);
			long blitNs = MetalNative.takeProfileStat(handle(), 2);
			long spanSamples = MetalNative.takeProfileStat(handle(), 3);
			long fragTailSamples = MetalNative.takeProfileStat(handle(), 4);
			long blitSamples = MetalNative.takeProfileStat(handle(), 5);
			if (SubmissionProfile.ENABLED) {
				SubmissionProfile.record(wait, gpu, uploadGpu, gpuFrames, uploads,
						spanNs, fragTailNs, blitNs, spanSamples, fragTailSamples, blitSamples);
			}
			if (Bench.SECONDS > 0) {
				Bench.submitWaitNs += wait;
				Bench.gpuNs += gpu;
				Bench.gpuFrames += gpuFrames;
				Bench.uploadGpuNs += uploadGpu;
				Bench.uploadGpuCommands += uploads;
				Bench.profileSpanNs += spanNs;
				Bench.profileFragTailNs += fragTailNs;
				Bench.profileBlitNs += blitNs;
				Bench.profileSpanSamples += spanSamples;
				Bench.profileFragTailSamples += fragTailSamples;
				Bench.profileBlitSamples += blitSamples;
				// Each native statistic is read by a fixed slot index and summed into the matching
				// Bench field.
				for (int i = 0; i < Bench.stats.length; i++) {
					Bench.stats[i] += MetalNative.takeStat(handle(), i);
				}
				Bench.frameFences += MetalNative.takeStat(handle(), 28);
				for (int i = 0; i < Bench.encoders.length; i++) {
					Bench.encoders[i] += MetalNative.takeStat(handle(), 29 + i);
				}
				Bench.surfaceBlockedNs += MetalNative.takeStat(handle(), 35);
				Bench.surfaceBlockedWaits += MetalNative.takeStat(handle(), 36);
				Bench.profileDroppedSamples += MetalNative.takeStat(handle(), 37);
				// Collect the native pass trace for the bench report.
				try (MemoryStack stack = MemoryStack.stackPush()) {
					// A 32 KiB zeroed stack buffer receives the pass trace, and only a positive
					// returned length is copied out and decoded as UTF-8.
					ByteBuffer trace = stack.calloc(32 * 1024);
					int length = MetalNative.takePassTrace(handle(), MemoryUtil.memAddress(trace), trace.capacity());
					if (length > 0) {
						byte[] bytes = new byte[length];
						trace.get(0, bytes);
						Bench.addPassTrace(new String(bytes, StandardCharsets.UTF_8));
					}
				}
			}
		}

		// Runs after the in-flight wait, so callbacks from the submit just waited on, or any older
		// one the device reports as complete, can run in this call.
		runCompleted();
	}

	private String lastError() {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// The zeroed 512-byte buffer makes sure memUTF8, which reads up to the first zero
			// byte, ends inside the buffer even if nothing is written.
			ByteBuffer out = stack.calloc(512);
			MetalNative.deviceLastError(handle(), MemoryUtil.memAddress(out), out.capacity());
			return MemoryUtil.memUTF8(MemoryUtil.memAddress(out));
		}
	}

	@Override
	public TransientMemory transientMemory() {
		return this.transientMemory;
	}

	@Override
	public RenderPassBackend createRenderPass(RenderPassDescriptor descriptor) {
		// The buffers below are sized max(n, 1) so that a depth-only pass still hands valid
		// addresses to the native call.
		checkNotInRenderPass("start a render pass");
		List<RenderPassDescriptor.@Nullable Attachment<Optional<Vector4fc>>> colors = descriptor.colorAttachments();
		RenderPassDescriptor.@Nullable Attachment<OptionalDouble> depth = descriptor.depthAttachment();

		int width = 0;
		int height = 0;
		RenderPass.RenderArea area = descriptor.renderArea();

		try (MemoryStack stack = MemoryStack.stackPush()) {
			int n = colors.size();
			LongBuffer textures = stack.callocLong(Math.max(n, 1));
			IntBuffer loads = stack.mallocInt(Math.max(n, 1));
			FloatBuffer clears = stack.callocFloat(Math.max(n, 1) * 4);
			for (int i = 0; i < n; i++) {
				RenderPassDescriptor.Attachment<Optional<Vector4fc>> attachment = colors.get(i);
				if (attachment == null) {
					// A load code of -1 marks an empty color slot, 0 keeps the existing contents
					// and 1 clears to the value stored in clears.
					loads.put(i, -1);
					continue;
				}
				MetalTextureView view = (MetalTextureView) attachment.textureView();
				// The pass size comes from mip 0 of the last non-null color attachment. The depth
				// texture sets it only when the color list is empty.
				width = view.getWidth(0);
				height = view.getHeight(0);
				// Only a clear covering the whole texture overwrites all of its contents.
				boolean fullOverwrite = attachment.clearValue().isPresent()
						&& area.x() == 0 && area.y() == 0 && area.width() == width && area.height() == height;
				// Example: a clear over area 0,0 at 1920x1080 on a 1920x1080 view counts as a full
				// overwrite. A load, or a clear of any smaller area, keeps the old contents.
				view.metalTexture().beforeWrite(fullOverwrite);
				textures.put(i, view.handle());
				if (attachment.clearValue().isPresent()) {
					Vector4fc c = attachment.clearValue().get();
					loads.put(i, 1);
					// Clear colors are packed four floats per attachment, starting at i * 4.
					clears.put(i * 4, c.x()).put(i * 4 + 1, c.y()).put(i * 4 + 2, c.z()).put(i * 4 + 3, c.w());
				} else {
					loads.put(i, 0);
				}
			}

			long depthHandle = 0;
			int depthLoad = 0;
			double clearDepth = 0.0;
			// Stays -1 when there is no depth attachment; that value is passed on to
			// MetalRenderPass.
			int depthFormat = -1;
			if (depth != null) {
				MetalTextureView view = (MetalTextureView) depth.textureView();
				depthHandle = view.handle();
				depthFormat = MetalConst.format(view.texture().getFormat());
				if (n == 0) {
					width = view.getWidth(0);
					height = view.getHeight(0);
				}
				if (depth.clearValue().isPresent()) {
					depthLoad = 1;
					clearDepth = depth.clearValue().getAsDouble();
				}
			}

			// The label string is built only for debug labels, profiling or bench. It stays valid
			// because the stack frame lasts until passBegin returns, and 0 means no label.
			long label = (device.debugLabels() || SubmissionProfile.ENABLED || Bench.SECONDS > 0)
					? MemoryUtil.memAddress(stack.UTF8Safe(descriptor.label().get())) : 0;
			int ok = MetalNative.passBegin(
					handle(), n, MemoryUtil.memAddress(textures), MemoryUtil.memAddress(loads),
					MemoryUtil.memAddress(clears), depthHandle, depthLoad, clearDepth,
					width, height, area.x(), area.y(), area.width(), area.height(), label);
			// On failure currentRenderPass stays null, so the encoder can still take other
			// commands.
			if (ok == 0) {
				throw new IllegalStateException("Metal could not start render pass " + descriptor.label().get());
			}

			// Setting this field is what blocks transfers and submit until submitRenderPass clears
			// it again.
			this.currentRenderPass = new MetalRenderPass(this, area, width, height, depthFormat);
			Debug.passes++;
		}

		return this.currentRenderPass;
	}

	/**
	 * Ends the Java pass object before the native pass, then clears the field so that transfers
	 * and submit are allowed again.
	 */
	public void submitRenderPass() {
		if (this.currentRenderPass == null) {
			throw new IllegalStateException("Cannot submit a renderpass if one hasn't been started!");
		}
		this.currentRenderPass.end();
		MetalNative.passEnd(handle());
		this.currentRenderPass = null;
	}

	@Override
	public void clearColorTexture(GpuTexture texture, Vector4fc color) {
		checkNotInRenderPass("clear a texture");
		((MetalTexture) texture).beforeWrite(true);
		MetalNative.clearTexture(handle(), ((MetalTexture) texture).handle(),
				color.x(), color.y(), color.z(), color.w(), 0.0d);
	}

	@Override
	public void clearColorAndDepthTextures(GpuTexture colorTexture, Vector4fc clearColor, GpuTexture depthTexture, double clearDepth) {
		clearColorTexture(colorTexture, clearColor);
		clearDepthTexture(depthTexture, clearDepth);
	}

	private boolean warnedRegionClearFallback;

	@Override
	public void clearColorAndDepthTextures(GpuTexture colorTexture, Vector4fc clearColor, GpuTexture depthTexture, double clearDepth,
			int regionX, int regionY, int regionWidth, int regionHeight, int mipLevel) {
		checkNotInRenderPass("clear a texture region");
		// The non-short-circuit | makes both fills run even when the first one is unsupported. If
		// either fails, both textures are then cleared in full.
		if (!fillRegion(colorTexture, clearColor, 0.0, regionX, regionY, regionWidth, regionHeight, mipLevel)
				| !fillRegion(depthTexture, clearColor, clearDepth, regionX, regionY, regionWidth, regionHeight, mipLevel)) {
			// A format without a region fill falls back to clearing the whole textures.
			if (!warnedRegionClearFallback) {
				warnedRegionClearFallback = true;
				LOGGER.warn("Pure Metal: region clear of {} / {} not supported for these formats, clearing whole textures",
						colorTexture.getFormat(), depthTexture.getFormat());
			}
			clearColorAndDepthTextures(colorTexture, clearColor, depthTexture, clearDepth);
		}
	}

	/** Fills a rectangle of the texture with one texel value, by upload; false for unsupported formats. */
	private boolean fillRegion(GpuTexture texture, Vector4fc clearColor, double depth,
			int x, int y, int width, int height, int mip) {
		// Builds one texel in a 16-byte buffer, which fits the largest supported format,
		// RGBA32_FLOAT. Unsupported formats return false before any staging is allocated.
		GpuFormat format = texture.getFormat();
		int texel = format.blockSize();
		ByteBuffer pixel = MemoryUtil.memAlloc(16);
		try {
			switch (format) {
				case RGBA8_UNORM -> pixel.put(unorm8(clearColor.x())).put(unorm8(clearColor.y()))
						.put(unorm8(clearColor.z())).put(unorm8(clearColor.w()));
				case R8_UNORM -> pixel.put(unorm8(clearColor.x()));
				case RGBA16_FLOAT -> pixel.putShort(half(clearColor.x())).putShort(half(clearColor.y()))
						.putShort(half(clearColor.z())).putShort(half(clearColor.w()));
				case R32_FLOAT -> pixel.putFloat(clearColor.x());
				case RGBA32_FLOAT -> pixel.putFloat(clearColor.x()).putFloat(clearColor.y())
						.putFloat(clearColor.z()).putFloat(clearColor.w());
				case D32_FLOAT -> pixel.putFloat((float) depth);
				// Depth is clamped and scaled to 16 bits; for example 0.5 gives round(32767.5) =
				// 32768.
				case D16_UNORM -> pixel.putShort((short) Math.round(Math.clamp(depth, 0.0, 1.0) * 65535.0));
				default -> { return false; }
			}
			// Example: a 16x8 RGBA8 region with a 4-byte texel needs 512 bytes of staging, filled
			// by copying the texel 128 times.
			long size = (long) texel * width * height;
			// Alignment is at least 4 bytes, so a 1-byte R8 texel still gets 4-byte-aligned
			// staging.
			GpuBufferSlice.MappedView staging = transientMemory.allocateGpuMapped(size, Math.max(4, texel), 16);
			long base = MemoryUtil.memAddress(staging.data());
			for (long offset = 0; offset < size; offset += texel) {
				MemoryUtil.memCopy(MemoryUtil.memAddress(pixel, 0), base + offset, texel);
			}
			((MetalTexture) texture).beforeWrite(false);
			// The row pitch is texel * width because the staging rows are packed tightly.
			MetalNative.copyBufferToTexture(handle(), ((MetalBuffer) staging.slice().buffer()).use().handle(),
					staging.slice().offset(), texel * width, height,
					((MetalTexture) texture).handle(), mip, 0, x, y, width, height);
			return true;
		} finally {
			// Freed on every path, including the unsupported-format return.
			MemoryUtil.memFree(pixel);
		}
	}

	private static byte unorm8(float v) {
		// 0.5 maps to round(127.5) = 128. Values above 127 wrap when cast to byte but keep the
		// same bit pattern, so 1.0 is stored as 0xFF.
		return (byte) Math.round(Math.clamp(v, 0.0f, 1.0f) * 255.0f);
	}

	private static short half(float v) {
		return Float.floatToFloat16(v);
	}

	@Override
	public void clearDepthTexture(GpuTexture depthTexture, double clearDepth) {
		checkNotInRenderPass("clear a texture");
		// The color values are unused for a depth clear.
		MetalNative.clearTexture(handle(), ((MetalTexture) depthTexture).handle(), 0f, 0f, 0f, 0f, clearDepth);
	}

	//
	// Transfer commands
	//

	@Override
	public void writeToBuffer(GpuBufferSlice destination, ByteBuffer data) {
		checkNotInRenderPass("write to a buffer");
		MetalBuffer target = (MetalBuffer) destination.buffer();
		long dstOffset = destination.offset();
		int size = data.remaining();
		// The end is tested as size > size - offset rather than offset + size, so the sum cannot
		// overflow. Example: a 100-byte buffer with offset 96 rejects 8 bytes, since 8 > 4.
		if (dstOffset < 0 || size < 0 || dstOffset > target.size() || size > target.size() - dstOffset) {
			throw new IllegalArgumentException("Cannot write " + size + " bytes at offset " + dstOffset
					+ " of a " + target.size() + " byte buffer");
		}
		// Keep the CPU-side shadow copy up to date first.
		target.shadowWrite(dstOffset, MemoryUtil.memAddress(data), size);
		// The blit paths below are used only when both offset and length are multiples of 4;
		// anything else goes through the widened copy.
		if ((dstOffset & 3) == 0 && (size & 3) == 0) {
			// The early blit returns before target.use(), so the buffer still counts as unused in
			// this submit, and bench counting is skipped on this path.
			if (target.unusedThisSubmit()) {
				// The buffer is not used yet in this submit: upload with an early blit
				// ordered before the submit's other commands.
				GpuBufferSlice staging = transientMemory.uploadStaging(data, 4, 16);
				MetalNative.copyBufferEarly(handle(), ((MetalBuffer) staging.buffer()).handle(), staging.offset(),
						target.handle(), dstOffset, size);
				target.gpuWritten = true;
				return;
			}
			if (Bench.SECONDS > 0) {
				Bench.countBlit(target.benchLabel, target.usage(), size);
			}
			GpuBufferSlice staging = transientMemory.uploadStaging(data, 4, 16);
			MetalNative.copyBuffer(handle(), ((MetalBuffer) staging.buffer()).use().handle(), staging.offset(),
					target.handle(), dstOffset, size);
		} else {
			if (!this.warnedUnalignedWrite) {
				this.warnedUnalignedWrite = true;
				LOGGER.info("Pure Metal: widening an unaligned buffer write ({} bytes at offset {})", size, dstOffset);
			}
			if (Bench.SECONDS > 0) {
				Bench.countBlit(target.benchLabel, target.usage(), size);
			}
			// Widen the write to 4-byte bounds: copy the surrounding bytes from the shadow
			// (or the buffer's contents), patch the range in, and upload the whole words.
			long start = dstOffset & ~3L;
			// Example: offset 6 with 5 bytes gives start 4 and end 12, so 8 bytes are uploaded and
			// the data goes in at base + 2. The shadow already holds the new bytes because
			// shadowWrite ran first.
			long end = (dstOffset + size + 3) & ~3L;
			int widened = (int) (end - start);
			GpuBufferSlice.MappedView staging = transientMemory.allocateGpuMapped(widened, 4, 16);
			long base = MemoryUtil.memAddress(staging.data());
			MemoryUtil.memCopy((target.shadow() != 0 ? target.shadow() : target.contents()) + start, base, widened);
			MemoryUtil.memCopy(MemoryUtil.memAddress(data), base + (dstOffset - start), size);
			MetalNative.copyBuffer(handle(), ((MetalBuffer) staging.slice().buffer()).use().handle(), staging.slice().offset(),
					target.handle(), start, widened);
		}
		// use() records the buffer as used in this submit, so later writes take the ordered path
		// instead of the early blit.
		target.use().gpuWritten = true;
	}

	@Override
	public void copyToBuffer(GpuBufferSlice source, GpuBufferSlice target) {
		checkNotInRenderPass("copy a buffer");
		// The bench label is built only when bench counting is on, so normal runs do not pay for
		// the string concatenation.
		if (Bench.SECONDS > 0) {
			MetalBuffer t = (MetalBuffer) target.buffer();
			Bench.countBlit("copy " + ((MetalBuffer) source.buffer()).benchLabel + " -> " + t.benchLabel,
					t.usage(), source.length());
		}
		MetalBuffer src = (MetalBuffer) source.buffer();
		MetalBuffer dst = (MetalBuffer) target.buffer();
		// Only when neither side is used yet in this submit can the copy move ahead of the
		// submit's other commands. Neither buffer is marked used on this path.
		if (src.unusedThisSubmit() && dst.unusedThisSubmit()) {
			// Neither buffer is used yet in this submit: copy with an early blit.
			MetalNative.copyBufferEarly(handle(), src.handle(), source.offset(),
					dst.handle(), target.offset(), source.length());
			dst.markGpuWritten();
			return;
		}
		MetalNative.copyBuffer(handle(), ((MetalBuffer) source.buffer()).use().handle(), source.offset(),
				((MetalBuffer) target.buffer()).use().handle(), target.offset(), source.length());
		((MetalBuffer) target.buffer()).markGpuWritten();
	}

	@Override
	public void writeToTexture(GpuTexture destination, ByteBuffer source, int mipLevel, int depthOrLayer,
			int destX, int destY, int width, int height) {
		checkNotInRenderPass("write to a texture");
		int texel = destination.getFormat().blockSize();
		// Source rows are taken as tightly packed, width * texel bytes each, matching the row
		// pitch passed below.
		GpuBufferSlice staging = transientMemory.uploadStaging(source, Math.max(4, texel), 16);
		((MetalTexture) destination).beforeWrite(false);
		MetalNative.copyBufferToTexture(handle(), ((MetalBuffer) staging.buffer()).use().handle(), staging.offset(),
				width * texel, height, ((MetalTexture) destination).handle(), mipLevel, depthOrLayer, destX, destY, width, height);
	}

	@Override
	public void copyBufferToTexture(GpuBufferSlice source, int sourceX, int sourceY, int sourceWidth,
			int sourceHeight, GpuTexture destination, int destinationX, int destinationY,
			int copyWidth, int copyHeight, int mipLevel, int arrayLayer) {
		checkNotInRenderPass("copy to a texture");
		int texel = destination.getFormat().blockSize();
		// Byte offset of the first source texel. Example: x 2, y 3, row width 10 and a 4-byte
		// texel give (2 + 30) * 4 = 128. The long cast keeps the row product from overflowing int.
		long skip = (sourceX + (long) sourceY * sourceWidth) * texel;
		((MetalTexture) destination).beforeWrite(false);
		MetalNative.copyBufferToTexture(handle(), ((MetalBuffer) source.buffer()).use().handle(), source.offset() + skip,
				sourceWidth * texel, copyHeight, ((MetalTexture) destination).handle(), mipLevel, arrayLayer,
				destinationX, destinationY, copyWidth, copyHeight);
	}

	@Override
	public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel) {
		// Copies the whole of the given mip level, starting at its origin.
		copyTextureToBuffer(source, destination, offset, callback, mipLevel, 0, 0,
				source.getWidth(mipLevel), source.getHeight(mipLevel));
	}

	@Override
	public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel,
			int x, int y, int width, int height) {
		checkNotInRenderPass("copy from a texture");
		// The destination is marked used before the copy is recorded. The callback runs only after
		// a later submit() or destroy() finds this submit complete.
		MetalBuffer target = ((MetalBuffer) destination).use();
		MetalNative.copyTextureToBuffer(handle(), ((MetalTexture) source).handle(), mipLevel, 0,
				x, y, width, height, target.handle(), offset, width * source.getFormat().blockSize());
		target.markGpuWritten();
		runWhenSubmitDone(callback);
	}

	@Override
	public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel,
			int destX, int destY, int sourceX, int sourceY, int width, int height) {
		checkNotInRenderPass("copy a texture");
		((MetalTexture) destination).beforeWrite(false);
		MetalNative.copyTextureToTexture(handle(), ((MetalTexture) source).handle(), ((MetalTexture) destination).handle(),
				mipLevel, sourceX, sourceY, destX, destY, width, height);
	}

	@Override
	public GpuFence createFence() {
		// Captures the submit being recorded. The fence can only be waited on after submit() has
		// moved currentSubmitIndex past it.
		long submitIndex = this.currentSubmitIndex;
		return new GpuFence() {
			private boolean completed;

			@Override
			public boolean awaitCompletion(long timeoutNs) {
				// A result of completed is cached, and close() sets it too, so afterwards no
				// native wait is made.
				if (this.completed) {
					return true;
				}
				if (submitIndex >= currentSubmitIndex) {
					// A zero timeout is a poll: report incomplete instead of failing.
					if (timeoutNs == 0) {
						return false;
					}
					throw new IllegalStateException("Cannot wait on a fence for the current submit");
				}
				this.completed = MetalNative.waitSubmit(MetalCommandEncoder.this.handle(), submitIndex, timeoutNs) != 0;
				return this.completed;
			}

			@Override
			public void close() {
				this.completed = true;
			}
		};
	}

	@Override
	public void writeTimestamp(GpuQueryPool pool, int index) {
	}

	/**
	 * Same object as transientMemory(), but typed as the Metal class for callers in this package.
	 */
	MetalTransientMemory transientMemoryImpl() {
		return this.transientMemory;
	}
}
