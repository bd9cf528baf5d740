/*
 * Encodes one render pass's state changes and draws into a native Metal encoder through
 * MetalNative calls. setPipeline resets the per-pipeline uniform table and marks bindings dirty,
 * setUniform fills its slots, and every draw goes through prepareDraw, which packs the changed
 * bindings into a native scratch block and sends them in a single passBind call. Triangle-fan
 * pipelines are expanded on the CPU into 32-bit triangle-list indices in transient memory. Indexed
 * draws first run a CPU occlusion probe that projects terrain mesh bounds into screen rectangles.
 * end pops leftover debug groups, releases texel views and frees the scratch block, so no call may
 * follow it.
 */
package io.github.velridex.puremetal.backend;

import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.backend.api.BackendRenderPipeline;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.util.TextureViewAndSampler;

import io.github.velridex.puremetal.bench.Bench;
import io.github.velridex.puremetal.bench.TerrainDrawProfile;
import io.github.velridex.puremetal.perf.BoundsProjection;
import io.github.velridex.puremetal.perf.MeshBounds;
import io.github.velridex.puremetal.perf.TerrainProbeScope;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/** Encodes commands into a live Metal render encoder. */
final class MetalRenderPass implements RenderPassBackend {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Capacity of each scratch array, so a single encoded bind set can hold at most this many
	 * entries.
	 */
	private static final int MAX_BINDINGS = 64;
	/**
	 * Static, so the fan warning is logged once per process across all passes.
	 */
	private static boolean warnedIndexedFan;
	private final MetalCommandEncoder encoder;
	/**
	 * Holds the encoder's native handle, which every MetalNative call in this class receives.
	 */
	private final long device;
	private final RenderPass.RenderArea renderArea;
	private final int width;
	private final int height;
	/**
	 * Passed to the pipeline when building its state so the state matches this pass's depth
	 * attachment.
	 */
	private final int depthFormat;
	/** Non-null only while the pass has a live, valid pipeline. */
	private @Nullable MetalPipeline pipeline;
	/** Bindings for the pipeline's own uniform slots, indexed by uniform index. */
	private final List<@Nullable Object> uniforms = new ArrayList<>();
	/** Whether {@link #uniforms} changed since the last encoded bind set. */
	private boolean bindingsDirty;
	private @Nullable MetalBuffer indexBuffer;
	/**
	 * Stays SHORT until setIndexBuffer is called; fan expansion and index rebinding read it.
	 */
	private IndexType indexType = IndexType.SHORT;
	/**
	 * Count of open debug groups, so end can close them and popDebugGroup can reject an unbalanced
	 * pop.
	 */
	private int debugGroups;

	/** The region offset captured from push constants for terrain probing. */
	private float probeRegionX;
	private float probeRegionY;
	private float probeRegionZ;
	/**
	 * Reset by setPipeline, so an offset pushed under a previous pipeline is never used for
	 * probing.
	 */
	private boolean probeRegionKnown;

	/** Logs terrain probe setup once so a wrong transform or layout is diagnosable. */
	private static boolean probeStateLogged;

	/** Reusable scratch for encoding the bind set without allocating per draw. */
	private final long kinds;
	/**
	 * These four pointers are slices of one native block allocated in the constructor.
	 */
	private final long indices;
	private final long objects;
	private final long offsets;

	/**
	 * Record equality lets a repeated (buffer, offset, length, format) binding reuse the same
	 * native view.
	 */
	private record TexelViewKey(MetalBuffer buffer, long offset, long length, int format) {}

	/** Metal has no texel buffer binding, so each (buffer,range,format) is wrapped in a `texture_buffer`. */
	private final Map<TexelViewKey, Long> texelViews = new HashMap<>();

	MetalRenderPass(
		MetalCommandEncoder encoder,
		RenderPass.RenderArea renderArea,
		int width,
		int height,
		int depthFormat
	) {
		this.encoder = encoder;
		this.device = encoder.handle();
		this.renderArea = renderArea;
		this.width = width;
		this.height = height;
		this.depthFormat = depthFormat;
		// One block of 64 × 24 = 1536 bytes: 4-byte kinds at 0, 4-byte indices at 256, 8-byte
		// objects at 512 and 8-byte offsets at 1024.
		long scratch = MemoryUtil.nmemAlloc(MAX_BINDINGS * 24L);
		this.kinds = scratch;
		this.indices = kinds + MAX_BINDINGS * 4L;
		this.objects = indices + MAX_BINDINGS * 4L;
		this.offsets = objects + MAX_BINDINGS * 8L;
	}

	/** Closes any debug groups left open and frees the pass-lifetime texel views. */
	void end() {
		// Each pop decrements the counter and, with labels on, closes the native group.
		while (debugGroups > 0) {
			popDebugGroup();
		}
		for (long view : texelViews.values()) {
			MetalNative.release(view);
		}
		texelViews.clear();
		// Frees the whole scratch block because kinds is its start address.
		MemoryUtil.nmemFree(kinds);
	}

	@Override
	public void pushDebugGroup(Supplier<String> label) {
		// The counter advances even with labels off so pushes and pops stay balanced either way.
		debugGroups++;
		// Java strings are UTF-16; the native debug-group API takes UTF-8.
		if (encoder.device().debugLabels()) {
			try (MemoryStack stack = MemoryStack.stackPush()) {
				MetalNative.pushDebugGroup(device, MemoryUtil.memAddress(stack.UTF8Safe(label.get())));
			}
		}
	}

	@Override
	public void popDebugGroup() {
		if (debugGroups == 0) {
			throw new IllegalStateException("Can't pop more debug groups than was pushed!");
		}
		debugGroups--;
		if (encoder.device().debugLabels()) {
			MetalNative.popDebugGroup(device);
		}
	}

	@Override
	public void setPipeline(BackendRenderPipeline pipeline) {
		if (pipeline instanceof MetalPipeline metalPipeline) {
			// Build the render pipeline state before committing to bind anything else: a state
			// that cannot be built must skip its draws rather than abort the whole pass.
			long state = metalPipeline.state(depthFormat);
			// A zero state means the build failed; clearing pipeline makes setUniform and
			// pushConstants ignore calls and prepareDraw skip draws until a buildable pipeline is
			// set.
			if (state == 0L) {
				this.pipeline = null;
				return;
			}

			this.pipeline = metalPipeline;
			probeRegionKnown = false;
			// Refilled with one null per uniform so setUniform can set by index; prepareDraw
			// throws for any slot still null at draw time.
			uniforms.clear();
			for (int i = 0; i < metalPipeline.uniforms().size(); i++) {
				uniforms.add(null);
			}
			// Forces the next draw to encode a full bind set for the new pipeline.
			bindingsDirty = true;
			MetalNative.passSetPipeline(
				device,
				state,
				metalPipeline.depthState(),
				metalPipeline.cull ? 1 : 0,
				metalPipeline.wireframe ? 1 : 0,
				metalPipeline.depthBiasConstant,
				metalPipeline.depthBiasSlope
			);
		} else {
			throw new IllegalArgumentException("Pipeline must be a Pure Metal pipeline");
		}
	}

	@Override
	public void setUniform(int index, @Nullable Object value) {
		if (pipeline != null) {
			// The index must be below the pipeline's uniform count, or List.set throws.
			uniforms.set(index, value);
			bindingsDirty = true;
		}
	}

	@Override
	public void pushConstants(ByteBuffer value) {
		if (pipeline != null) {
			// The first three floats are taken as the region offset that the Sodium-style probe
			// path adds to range positions.
			if (TerrainProbeScope.ENABLED && value.remaining() >= 12) {
				// Read the region offset in native byte order without moving the buffer's position.
				ByteBuffer copy = value.duplicate().order(java.nio.ByteOrder.nativeOrder());
				int start = copy.position();
				probeRegionX = copy.getFloat(start);
				probeRegionY = copy.getFloat(start + 4);
				probeRegionZ = copy.getFloat(start + 8);
				probeRegionKnown = true;
			}
			// Sends the bytes from the buffer's position to its limit, since memAddress points at
			// the current position.
			MetalNative.passSetBytes(device, MemoryUtil.memAddress(value), value.remaining(), MetalPipeline.PUSH_CONSTANT_INDEX);
		}
	}

	@Override
	public void enableScissor(int x, int y, int width, int height) {
		// Metal requires the scissor rect to lie within the attachment; the far edges are
		// computed in long so x + width cannot overflow.
		int x0 = Math.clamp(x, 0, this.width);
		int y0 = Math.clamp(y, 0, this.height);
		int x1 = Math.clamp((long) x + width, x0, this.width);
		int y1 = Math.clamp((long) y + height, y0, this.height);
		MetalNative.passSetScissor(device, x0, y0, x1 - x0, y1 - y0);
	}

	@Override
	public void disableScissor() {
		// Restores the render area, not the full attachment, so a pass over part of the target
		// stays clipped to it.
		enableScissor(renderArea.x(), renderArea.y(), renderArea.width(), renderArea.height());
	}

	@Override
	public void setVertexBuffer(int slot, @Nullable GpuBufferSlice vertexBuffer) {
		// A null slice leaves the slot's previous binding in place.
		if (vertexBuffer != null) {
			MetalNative.passSetVertexBuffer(
				device, slot, ((MetalBuffer) vertexBuffer.buffer()).use().handle(), vertexBuffer.offset()
			);
		}
	}

	@Override
	public void setIndexBuffer(GpuBuffer indexBuffer, IndexType indexType) {
		// Kept so fan expansion can read indices from it and drawExpanded can rebind it
		// afterwards.
		this.indexBuffer = ((MetalBuffer) indexBuffer).use();
		this.indexType = indexType;
		MetalNative.passSetIndexBuffer(device, this.indexBuffer.handle(), indexType == IndexType.INT ? 1 : 0);
	}

	/** Binds all uniform resources if they changed and returns whether a pipeline is set (i.e. is drawable). */
	private boolean prepareDraw() {
		MetalPipeline p = pipeline;
		if (p == null) {
			// Draws with no valid pipeline are counted and dropped rather than failing the pass.
			Debug.skippedDraws++;
			return false;
		}
		Debug.draws++;
		Debug.metalDraws++;
		// Unchanged bindings are still set on the encoder from the last passBind, so nothing is
		// re-sent.
		if (!bindingsDirty) {
			return true;
		}

		MetalPipeline.Bindings b = p.bindings();
		int count = 0;
		for (int i = 0; i < b.count(); i++) {
			Object value = uniforms.get(i);
			if (value == null) {
				throw new IllegalStateException(
					"Missing uniform "
						+ p.uniforms().get(i).name()
						+ " for pipeline "
						+ p.name()
				);
			}
			switch (b.types()[i]) {
				case UNIFORM_BUFFER -> {
					GpuBufferSlice slice = (GpuBufferSlice) value;
					MetalBuffer buffer = (MetalBuffer) slice.buffer();

					// Rounds the length up to a multiple of 16: a 20-byte slice copies 32 bytes.
					long bytes = (slice.length() + 15L) & ~15L;
					// Inlining needs the rounded range to fit inside the shadow: offset 4080 with
					// 32 bytes against a 4096-byte shadow ends at 4112, so it binds the buffer
					// instead.
					if (buffer.shadow() != 0L && bytes <= 4096L
						&& slice.offset() + bytes <= buffer.shadowBytes()) {
						// Small ranges with a CPU shadow are copied inline; everything else binds
						// the buffer itself.
						MetalNative.passSetBytes(device, buffer.shadow() + slice.offset(), (int) bytes, b.bufferIndex(i));
						Bench.bytesBinds++;
					} else {
						// Kind 0 is a buffer, 1 a texture and 2 a sampler in the layout passBind
						// reads.
						count = put(count, 0, b.bufferIndex(i), buffer.use().handle(), slice.offset());
					}
				}
				case COMBINED_IMAGE_SAMPLER -> {
					TextureViewAndSampler ts = (TextureViewAndSampler) value;
					// A combined image sampler takes two entries, one texture and one sampler,
					// each at its own index.
					count = put(count, 1, b.textureIndex(i), ((MetalTextureView) ts.view()).handle(), 0);
					count = put(count, 2, b.samplerIndex(i), ((MetalSampler) ts.sampler()).handle(), 0);
				}
				case TEXEL_BUFFER -> {
					GpuBufferSlice slice = (GpuBufferSlice) value;
					GpuFormat texelFormat = p.uniforms().get(i).gpuFormat();
					MetalBuffer buffer = ((MetalBuffer) slice.buffer()).use();
					TexelViewKey key = new TexelViewKey(
						buffer, slice.offset(), slice.length(), MetalConst.format(texelFormat)
					);
					// Views are cached for the pass lifetime: created on first use here and
					// released in end.
					Long view = texelViews.get(key);
					if (view == null) {
						view = MetalNative.bufferTexture(
							buffer.handle(), key.offset(), key.length(), key.format(), texelFormat.blockSize()
						);
						if (view == 0L) {
							throw new IllegalStateException(
								"Could not create a texel buffer view (" + texelFormat + ") for pipeline " + p.name()
							);
						}
						texelViews.put(key, view);
					}
					count = put(count, 1, b.textureIndex(i), view, 0);
				}
			}
		}
		// Only buffer, texture and sampler entries go here; inline bytes were already sent by
		// passSetBytes.
		MetalNative.passBind(device, count, kinds, indices, objects, offsets);
		bindingsDirty = false;
		return true;
	}

	/**
	 * Writes one entry at slot at across the four parallel arrays and returns the next free slot.
	 */
	private int put(int at, int kind, int index, long object, long offset) {
		MemoryUtil.memPutInt(kinds + at * 4L, kind);
		MemoryUtil.memPutInt(indices + at * 4L, index);
		MemoryUtil.memPutLong(objects + at * 8L, object);
		MemoryUtil.memPutLong(offsets + at * 8L, offset);
		return at + 1;
	}

	private int primitive() {
		// Called only after prepareDraw returned true, so pipeline is non-null here.
		return pipeline.primitive;
	}

	@Override
	public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int vertexOffset, int firstInstance) {
		// The probe runs before prepareDraw so scope ranges are consumed even when the draw is
		// skipped, keeping them aligned with later draws.
		probeTerrain(1);
		if (!prepareDraw()) {
			return;
		}
		if (pipeline.triangleFan) {
			drawIndexedFan(indexCount, instanceCount, firstIndex, vertexOffset, firstInstance);
		} else {
			MetalNative.passDrawIndexed(device, primitive(), indexCount, instanceCount, firstIndex, vertexOffset, firstInstance);
		}
	}

	@Override
	public void multiDrawIndexed(IntBuffer drawParameters, int instanceCount, int firstInstance, int drawCount) {
		probeTerrain(drawCount);
		if (prepareDraw() && drawCount > 0) {
			// The native call returns how many draws it issued; one is subtracted because
			// prepareDraw already counted one.
			Debug.metalDraws += MetalNative.passMultiDrawIndexed(
				device, primitive(), MemoryUtil.memAddress(drawParameters), drawCount, instanceCount, firstInstance
			) - 1;
		}
	}

	@Override
	public void multiDrawIndexed(PointerBuffer firstIndexOffsets, IntBuffer indexCounts, IntBuffer vertexOffsets, int drawCount) {
		probeTerrain(drawCount);
		// Timestamps are taken only when benchmarking is on, otherwise both stay 0 and are
		// ignored.
		long prepareStart = Bench.SECONDS > 0 ? System.nanoTime() : 0L;
		if (prepareDraw() && drawCount > 0) {
			long encodeStart = Bench.SECONDS > 0 ? System.nanoTime() : 0L;
			int issued = MetalNative.passMultiDrawIndexedSeparate(
				device,
				primitive(),
				MemoryUtil.memAddress(firstIndexOffsets),
				MemoryUtil.memAddress(indexCounts),
				MemoryUtil.memAddress(vertexOffsets),
				drawCount
			);
			if (Bench.SECONDS > 0) {
				// Prepare time covers prepareDraw and binding; encode time covers the native
				// multi-draw call.
				Bench.terrainPrepareNs += encodeStart - prepareStart;
				Bench.terrainEncodeNs += System.nanoTime() - encodeStart;
				Bench.terrainBatches++;
				Bench.terrainDraws += issued;
			}
			Debug.metalDraws += issued - 1;
		}
	}

	@Override
	public void drawIndexedIndirect(GpuBufferSlice commands, int drawCount) {
		probeTerrain(drawCount);
		if (prepareDraw() && drawCount > 0) {
			MetalNative.passDrawIndexedIndirect(
				device, primitive(), ((MetalBuffer) commands.buffer()).use().handle(), commands.offset(), drawCount
			);
		}
	}

	/**
	 * Returns a CPU address holding the named uniform's bytes, preferring the buffer's shadow
	 * copy and otherwise its contents if the GPU has not written it, or 0 if neither is readable.
	 */
	private long probeUniform(String name, int bytes) {
		// Returns the first uniform with this name whose slice holds at least bytes and lies
		// inside the buffer.
		for (int i = 0; i < pipeline.uniforms().size(); i++) {
			if (pipeline.uniforms().get(i).name().equals(name)
				&& uniforms.get(i) instanceof GpuBufferSlice slice && slice.buffer() instanceof MetalBuffer buffer
				&& !buffer.isClosed() && slice.offset() >= 0 && slice.length() >= bytes
				&& slice.offset() <= buffer.size() - bytes) {
				// The shadow is preferred when the whole requested range fits in it.
				if (buffer.shadow() != 0L && slice.offset() <= buffer.shadowBytes() - bytes) {
					return buffer.shadow() + slice.offset();
				}
				// Buffer contents are used only when the GPU has not written the buffer; otherwise
				// this match yields nothing.
				if (!buffer.gpuWritten) {
					return buffer.contents() + slice.offset();
				}
			}
		}
		return 0L;
	}

	/**
	 * Reads 16 consecutive floats in memory order, without transposing.
	 */
	private static float[] probeMatrix(long address) {
		float[] matrix = new float[16];
		for (int i = 0; i < 16; i++) {
			matrix[i] = MemoryUtil.memGetFloat(address + i * 4L);
		}
		return matrix;
	}

	/**
	 * CPU-side occlusion probe for terrain draws. Projects each consumed range's bounds with the
	 * pipeline's view and projection matrices and sends the resulting screen rectangle and nearest
	 * depth to the native side.
	 */
	private void probeTerrain(int count) {
		// Disabled probing or an empty draw consumes no ranges.
		if (!TerrainProbeScope.ENABLED || count <= 0) {
			return;
		}
		TerrainProbeScope scope = TerrainProbeScope.current();
		if (scope == null) {
			return;
		}
		// Takes as many ranges as draws being issued; the list may be empty.
		List<TerrainDrawProfile.Range> ranges = scope.consume(count);
		// Log the resolved probe setup once.
		if (!probeStateLogged && !ranges.isEmpty() && pipeline != null) {
			probeStateLogged = true;
			LOGGER.info(
				"Pure Metal: terrain probe first draw pipeline={} transform={} sodium={} "
					+ "push={} area={}x{} target={}x{} uniforms={}",
				pipeline.name(),
				pipeline.terrainProbeTransform,
				scope.sodium,
				probeRegionKnown,
				renderArea.width(),
				renderArea.height(),
				width,
				height,
				pipeline.uniforms()
			);
		}
		// The pipeline's transform must be 2 for a Sodium scope and 1 otherwise; a mismatch means
		// the matrix layout below does not apply.
		if (ranges.isEmpty() || pipeline == null
			|| pipeline.terrainProbeTransform != (scope.sodium ? 2 : 1)
			|| renderArea.x() != 0 || renderArea.y() != 0
			|| renderArea.width() != width || renderArea.height() != height) {
			// Only passes covering the full target are probed.
			return;
		}
		long globals = 0;
		long projection;
		long model;
		if (scope.sodium) {
			// Without the region offset from push constants the positions cannot be computed.
			if (!probeRegionKnown) {
				return;
			}
			// u_Globals holds the projection matrix at byte 0 and the model-view matrix at byte
			// 64, hence 128 bytes.
			projection = probeUniform("u_Globals", 128);
			if (projection == 0) {
				return;
			}
			model = projection + 64;
		} else {
			projection = probeUniform("Projection", 64);
			model = probeUniform("TerrainUniform", 64);
			// Globals holds integer offsets at bytes 0, 4, 8 and fractional offsets at 16, 20, 24.
			globals = probeUniform("Globals", 32);
			if (projection == 0 || model == 0 || globals == 0) {
				return;
			}
		}
		float[] view = probeMatrix(model);
		float[] clip = probeMatrix(projection);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// At most 1024 queries of 24 bytes each: x0, y0, x1, y1 as ints, the nearest depth as
			// a float and one padding int.
			ByteBuffer queries = stack
				.malloc(Math.min(1024, ranges.size()) * 24)
				.order(java.nio.ByteOrder.nativeOrder());
			int written = 0;
			for (TerrainDrawProfile.Range range : ranges) {
				float modelOffsetX;
				float modelOffsetY;
				float modelOffsetZ;
				float modelOffsetScale;
				if (scope.sodium) {
					// Range position relative to the region origin plus the pushed region offset.
					modelOffsetX = range.x() - scope.regionX + probeRegionX;
					modelOffsetY = range.y() - scope.regionY + probeRegionY;
					modelOffsetZ = range.z() - scope.regionZ + probeRegionZ;
					// The largest per-axis sum of magnitudes sets how coarse float rounding of the
					// offset can be.
					modelOffsetScale = Math.max(
						Math.abs(probeRegionX) + Math.abs((float) (range.x() - scope.regionX)),
						Math.max(
							Math.abs(probeRegionY) + Math.abs((float) (range.y() - scope.regionY)),
							Math.abs(probeRegionZ) + Math.abs((float) (range.z() - scope.regionZ))
						)
					);
				} else {
					// Range position relative to the integer and fractional offsets stored in Globals.
					modelOffsetX = range.x() - MemoryUtil.memGetInt(globals)
						+ MemoryUtil.memGetFloat(globals + 16);
					// The integer part is subtracted before the fraction is added, keeping the
					// difference small before float rounding.
					modelOffsetY = range.y() - MemoryUtil.memGetInt(globals + 4)
						+ MemoryUtil.memGetFloat(globals + 20);
					modelOffsetZ = range.z() - MemoryUtil.memGetInt(globals + 8)
						+ MemoryUtil.memGetFloat(globals + 24);
					modelOffsetScale = Math.max(
						Math.abs((float) (range.x() - MemoryUtil.memGetInt(globals)))
							+ Math.abs(MemoryUtil.memGetFloat(globals + 16)),
						Math.max(
							Math.abs((float) (range.y() - MemoryUtil.memGetInt(globals + 4)))
								+ Math.abs(MemoryUtil.memGetFloat(globals + 20)),
							Math.abs((float) (range.z() - MemoryUtil.memGetInt(globals + 8)))
								+ Math.abs(MemoryUtil.memGetFloat(globals + 24))
						)
					);
				}
				MeshBounds b = range.bounds();
				// Tolerance for float32 rounding, scaled by the largest magnitude involved.
				float boundsScale = Math.max(
					Math.max(Math.abs(b.minX()), Math.abs(b.maxX())),
					Math.max(Math.max(Math.abs(b.minY()), Math.abs(b.maxY())), Math.max(Math.abs(b.minZ()), Math.abs(b.maxZ())))
				);
				// Eight ulps of the combined magnitude: a sum of 1024 gives ulp 2^-13, so
				// tolerance ≈ 0.00098.
				float tolerance = 8.0F * Math.ulp(modelOffsetScale + boundsScale);
				BoundsProjection.Query q = BoundsProjection.project(
					b,
					view,
					clip,
					modelOffsetX,
					modelOffsetY,
					modelOffsetZ,
					width,
					height,
					tolerance,
					pipeline.terrainProbeReverse
				);
				// A null query adds no entry.
				if (q == null) {
					continue;
				}
				queries.putInt(q.x0()).putInt(q.y0()).putInt(q.x1()).putInt(q.y1()).putFloat(q.nearest()).putInt(0);
				// Stops at the buffer's 1024-entry capacity; later ranges are already consumed but
				// go unprobed.
				if (++written == 1024) {
					break;
				}
			}
			if (written > 0) {
				// flip sets the limit to the bytes written and the position to 0, so the address
				// points at the first query.
				MetalNative.passProbeQueries(
					device, MemoryUtil.memAddress(queries.flip()), written, pipeline.terrainProbeReverse ? 1 : 0
				);
			}
		}
	}

	@Override
	public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
		// Non-indexed draws are not probed, so they consume no terrain ranges.
		if (!prepareDraw()) {
			return;
		}
		if (pipeline.triangleFan) {
			drawFan(vertexCount, instanceCount, firstVertex, firstInstance);
		} else {
			MetalNative.passDraw(device, primitive(), vertexCount, instanceCount, firstVertex, firstInstance);
		}
	}

	@Override
	public void multiDraw(IntBuffer drawParameters, int instanceCount, int firstInstance, int drawCount) {
		if (prepareDraw() && drawCount > 0) {
			Debug.metalDraws += MetalNative.passMultiDraw(
				device, primitive(), MemoryUtil.memAddress(drawParameters), drawCount, instanceCount, firstInstance
			) - 1;
		}
	}

	@Override
	public void multiDraw(IntBuffer firstVertices, IntBuffer vertexCounts, int drawCount) {
		if (prepareDraw() && drawCount > 0) {
			Debug.metalDraws += MetalNative.passMultiDrawSeparate(
				device,
				primitive(),
				MemoryUtil.memAddress(firstVertices),
				MemoryUtil.memAddress(vertexCounts),
				drawCount
			) - 1;
		}
	}

	@Override
	public void drawIndirect(GpuBufferSlice commands, int drawCount) {
		if (prepareDraw() && drawCount > 0) {
			MetalNative.passDrawIndirect(
				device, primitive(), ((MetalBuffer) commands.buffer()).use().handle(), commands.offset(), drawCount
			);
		}
	}

	/** Expands a triangle fan into an indexed triangle list in transient GPU memory. */
	private void drawFan(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
		// A fan of n vertices forms n - 2 triangles; 5 vertices give (0,1,2), (0,2,3), (0,3,4),
		// offset later by firstVertex as base vertex.
		int triangles = vertexCount - 2;
		if (triangles <= 0) {
			return;
		}
		GpuBufferSlice.MappedView out =
			encoder.transientMemoryImpl().allocateGpuMapped(triangles * 3L * 4L, 4L, 64);
		// Each triangle writes three 4-byte indices, matching the triangles × 12 bytes allocated.
		IntBuffer idx = out.data().asIntBuffer();
		for (int t = 0; t < triangles; t++) {
			idx.put(0).put(t + 1).put(t + 2);
		}
		drawExpanded(out.slice(), triangles * 3, instanceCount, firstVertex, firstInstance);
	}

	/** Expands a triangle fan over the bound index buffer into an indexed triangle list. */
	private void drawIndexedFan(int indexCount, int instanceCount, int firstIndex, int vertexOffset, int firstInstance) {
		int triangles = indexCount - 2;
		// Without a bound index buffer the fan is skipped.
		if (triangles <= 0 || indexBuffer == null) {
			return;
		}
		// The fan is read from the buffer's CPU contents, which may not reflect GPU writes.
		if (indexBuffer.gpuWritten && !warnedIndexedFan) {
			warnedIndexedFan = true;
			LOGGER.warn("Pure Metal: a triangle fan reads an index buffer written by the GPU; it may draw incorrectly");
		}
		long src = indexBuffer.contents();
		boolean wide = indexType == IndexType.INT;
		GpuBufferSlice.MappedView out =
			encoder.transientMemoryImpl().allocateGpuMapped(triangles * 3L * 4L, 4L, 64);
		IntBuffer idx = out.data().asIntBuffer();
		// The fan's first index is the shared pivot of every triangle.
		int first = readIndex(src, wide, firstIndex);
		for (int t = 0; t < triangles; t++) {
			idx.put(first).put(readIndex(src, wide, firstIndex + t + 1)).put(readIndex(src, wide, firstIndex + t + 2));
		}
		drawExpanded(out.slice(), triangles * 3, instanceCount, vertexOffset, firstInstance);
	}

	private int readIndex(long base, boolean wide, int i) {
		// 16-bit indices are read unsigned so 65535 stays 65535 instead of becoming -1.
		return wide ? MemoryUtil.memGetInt(base + 4L * i) : Short.toUnsignedInt(MemoryUtil.memGetShort(base + 2L * i));
	}

	/** Draws a regenerated 32-bit index buffer, then restores the original binding for later draws. */
	private void drawExpanded(GpuBufferSlice indices, int count, int instances, int baseVertex, int firstInstance) {
		MetalBuffer buffer = ((MetalBuffer) indices.buffer()).use();
		// The expanded list is always 32-bit, so the int index type is bound.
		MetalNative.passSetIndexBuffer(device, buffer.handle(), 1);
		// The byte offset is divided by 4 to give the first 32-bit index: offset 256 starts at
		// index 64.
		MetalNative.passDrawIndexed(device, MetalConst.PRIM_TRIANGLES, count, instances, (int) (indices.offset() / 4), baseVertex, firstInstance);
		// Rebinding the caller's buffer lets later indexed draws use it without another
		// setIndexBuffer.
		if (indexBuffer != null) {
			MetalNative.passSetIndexBuffer(device, indexBuffer.handle(), indexType == IndexType.INT ? 1 : 0);
		}
	}

	@Override
	public void writeTimestamp(GpuQueryPool pool, int index) {
		// Timestamp queries are not supported.
	}
}
