/*
 * Presents rendered frames to an SDL window through a Metal layer. The constructor creates the SDL
 * Metal view, wraps its layer in a native surface, and registers both the surface and this object
 * on the device. configure forwards size and vsync to the native surface, and acquireNextTexture
 * updates frame pacing and gathers presentation statistics. blitFromTexture does the actual
 * present by copying or directly showing the rendered texture, because present itself does
 * nothing. close releases the native surface before the view, and clears the device's references
 * only if they still point here.
 */
package io.github.velridex.puremetal.backend;

import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;
import com.mojang.renderpearl.backend.api.GpuSurfaceBackend;

import io.github.velridex.puremetal.bench.Bench;
import io.github.velridex.puremetal.bench.PresentationProfile;
import io.github.velridex.puremetal.perf.FramePacing;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLMetal;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

final class MetalSurface implements GpuSurfaceBackend {
	private final MetalDevice device;
	private final long view;
	private final long surface;
	private boolean closed;

	/**
	 * Frame number whose image is written to a PNG, counted from 1 by blitFromTexture. The default
	 * of -1 is never reached, so capture is off unless the property is set.
	 */
	private static final int CAPTURE_FRAME = Integer.getInteger("puremetal.capture", -1);
	private static final boolean ALLOW_TEARING = Boolean.getBoolean("puremetal.allowTearing");
	// Render nothing to screen!
	private static final boolean NO_PRESENT = Boolean.getBoolean("puremetal.noPresent");
	private int frame;
	/**
	 * Per-second present statistics are collected whenever debugging, a timed bench run or
	 * presentation profiling is on.
	 */
	private static final boolean PRESENT_STATS = Debug.ENABLED
			|| Bench.SECONDS > 0
			|| PresentationProfile.ENABLED;
	/**
	 * Start of the current statistics window in System.nanoTime units, where 0 means no window has
	 * started yet. statsFrames counts acquireNextTexture calls within that window.
	 */
	private long statsStart;
	private int statsFrames;
	/**
	 * The last configured size and vsync are kept here so pacing and the statistics can report
	 * them.
	 */
	private int configuredWidth;
	private int configuredHeight;
	private boolean configuredVsync;

	MetalSurface(MetalDevice device, long windowHandle) {
		this.device = device;
		FrameTrace.init();
		this.view = SDLMetal.SDL_Metal_CreateView(windowHandle);
		if (this.view == 0L) {
			throw new IllegalStateException("SDL could not create a Metal view: " + SDLError.SDL_GetError());
		}
		long layer = SDLMetal.SDL_Metal_GetLayer(this.view);
		// If the native surface can't be created, the view made above is destroyed before
		// throwing.
		this.surface = MetalNative.surfaceCreate(device.handle(), layer);
		if (this.surface == 0L) {
			SDLMetal.SDL_Metal_DestroyView(this.view);
			throw new IllegalStateException("Pure Metal could not set up presenting (see the log)");
		}
		// The device gets both the native handle and this object. close clears each only while it
		// still matches, so an older surface never unregisters a newer one.
		device.presentSurface = this.surface;
		device.liveSurface = this;
	}

	@Override
	public void configure(GpuSurface.Configuration config) {
		// Only the FIFO modes count as vsync, and IMMEDIATE turns it off. Tearing comes separately
		// from a system property.
		boolean vsync = config.presentMode() == GpuSurface.PresentMode.FIFO
				|| config.presentMode() == GpuSurface.PresentMode.FIFO_RELAXED;
		this.configuredWidth = config.width();
		this.configuredHeight = config.height();
		this.configuredVsync = vsync;
		// The profile event exists only when profiling is on. It begins before the native call and
		// is committed after it, so it spans the reconfiguration.
		PresentationProfile.Configuration event = PresentationProfile.ENABLED
				? new PresentationProfile.Configuration()
				: null;
		if (event != null) {
			event.width = config.width();
			event.height = config.height();
			event.vsync = vsync;
			event.begin();
		}
		FrameTrace.mark(FrameTrace.CFG_ENTER, config.width(), config.height(), vsync ? 1L : 0L);
		MetalNative.surfaceConfigure(this.surface, config.width(), config.height(), vsync ? 1 : 0, ALLOW_TEARING ? 1 : 0);
		FrameTrace.mark(FrameTrace.CFG_EXIT, 0L);
		if (event != null) {
			event.commit();
		}
	}

	@Override
	public boolean isSuboptimal() {
		return false;
	}

	@Override
	public void acquireNextTexture() {
		// With presenting switched off, pacing, statistics and bench GPU timing are all skipped as
		// well.
		if (NO_PRESENT) {
			return;
		}
		// Native pacing is pushed only when FramePacing reports an update for the current vsync
		// setting.
		if (FramePacing.update(this.configuredVsync)) {
			MetalNative.surfaceSetPacing(this.surface, FramePacing.refreshNs(), FramePacing.pacing());
		}
		if (PRESENT_STATS) {
			logPresentStats();
		}
		if (Bench.SECONDS > 0) {
			// The native call fills two longs: GPU present time in microseconds and the number of
			// presents it covers. Both are added to the bench totals, with the time scaled to
			// nanoseconds, so 1500 becomes 1,500,000.
			try (MemoryStack stack = MemoryStack.stackPush()) {
				LongBuffer gpu = stack.mallocLong(2);
				MetalNative.surfaceTakePresentGpu(this.surface, MemoryUtil.memAddress(gpu));
				Bench.presentGpuNs += gpu.get(0) * 1000L; // GPU time is microseconds
				Bench.presentGpuCount += gpu.get(1);
			}
		}
		FrameTrace.mark(FrameTrace.FRAME, 0L);
	}

	/**
	 * Runs once per acquired frame. The first call only opens the window, and that frame is
	 * counted in it. Later calls return early until a second has passed; then the native counters
	 * are taken and reported as rates, and the window restarts at now with zero frames.
	 */
	private void logPresentStats() {
		long now = System.nanoTime();
		this.statsFrames++;
		if (this.statsStart == 0L) {
			this.statsStart = now;
			return;
		}
		if (now - this.statsStart < 1_000_000_000L) {
			return;
		}
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// skipped(no drawable), slotsBusy, presented, shown,
			// submit->shown us, hitches, shownCompared
			LongBuffer st = stack.mallocLong(7);
			MetalNative.surfaceTakeStats(this.surface, MemoryUtil.memAddress(st));
			// Rates divide by the real window length, not by one second: 130 frames over 1.3 s
			// report 100/s.
			double secs = (now - this.statsStart) / 1_000_000_000.0;
			long shown = st.get(3);
			// The native maxima are read only when FrameTrace is on, and otherwise report as zero.
			long drawableWaitMax = FrameTrace.ENABLED
					? MetalNative.takeStat(this.device.handle(), 38)
					: 0L;
			long layerConfigureMax = FrameTrace.ENABLED
					? MetalNative.takeStat(this.device.handle(), 39)
					: 0L;
			if (PresentationProfile.ENABLED) {
				PresentationProfile event = new PresentationProfile();
				if (event.isEnabled()) {
					event.intervalNs = now - this.statsStart;
					event.width = this.configuredWidth;
					event.height = this.configuredHeight;
					event.vsync = this.configuredVsync;
					event.focused = Minecraft.getInstance().isWindowActive();
					event.nativeTimingEnabled = FrameTrace.ENABLED;
					event.rendered = this.statsFrames;
					event.skipped = st.get(0);
					event.slotsBusy = st.get(1);
					event.presented = st.get(2);
					event.shown = shown;
					// The native submit-to-shown sum is in microseconds, so it is scaled to
					// nanoseconds for the event.
					event.submitToShownSumNs = st.get(4) * 1000L;
					event.drawableWaitMaxNs = drawableWaitMax;
					event.layerConfigureMaxNs = layerConfigureMax;
					event.commit();
				}
			}
			// presentToShownMs is an average per shown frame: the microsecond sum divided by 1000
			// and by shown. For example, 50,000 over 5 frames gives 10.0. With nothing shown it
			// prints n/a instead of dividing by zero.
			LoggerFactory.getLogger(MetalSurface.class).info(
					"PRESENT rendered/s={} presented/s={} shown/s={} noDrawable/s={} slotsBusy/s={}"
							+ " presentToShownMs={} hitches={}/{} paced={}",
					Math.round(this.statsFrames / secs),
					Math.round(st.get(2) / secs),
					Math.round(shown / secs),
					Math.round(st.get(0) / secs),
					Math.round(st.get(1) / secs),
					shown == 0L ? "n/a" : String.format("%.1f", (st.get(4) / 1000.0) / shown),
					st.get(5),
					st.get(6),
					FramePacing.pacing() == 1);
			// Hitch counts are also summed into Bench across all windows.
			Bench.hitches += st.get(5);
			Bench.shownCompared += st.get(6);
			if (FrameTrace.ENABLED) {
				LoggerFactory.getLogger(MetalSurface.class).info(
						"PRESENT-TIMING drawableWaitMaxMs={} layerConfigureMaxMs={} size={}x{} vsync={}",
						String.format("%.2f", drawableWaitMax / 1_000_000.0),
						String.format("%.2f", layerConfigureMax / 1_000_000.0),
						this.configuredWidth,
						this.configuredHeight,
						this.configuredVsync);
			}
		}
		this.statsStart = now;
		this.statsFrames = 0;
	}

	@Override
	public void blitFromTexture(CommandEncoderBackend commandEncoder, GpuTextureView textureView) {
		// The counter advances on every blit, even with presenting off, so capture still works in
		// that mode.
		if (++this.frame == CAPTURE_FRAME) {
			capture((MetalCommandEncoder) commandEncoder, (MetalTextureView) textureView);
		}
		if (NO_PRESENT) {
			return;
		}
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// A zeroed 512-byte buffer receives any native error text, and the zeroing tells an
			// empty message apart from a written one.
			ByteBuffer err = stack.calloc(512);
			MetalTextureView view = (MetalTextureView) textureView;
			// A result of 2 means the texture was shown directly, so the texture is told it was
			// presented. A result of 0 throws only when the native side wrote a message.
			int result = MetalNative.surfaceBlit(this.device.handle(), this.surface, view.handle(),
					MemoryUtil.memAddress(err), err.capacity(),
					directPresentAllowed(view.metalTexture()) ? 1 : 0);
			if (result == 2) {
				view.metalTexture().presentedDirect();
			}
			if (result == 0 && err.get(0) != 0) {
				throw new IllegalStateException("Pure Metal could not present: "
						+ MemoryUtil.memUTF8(MemoryUtil.memAddress(err)));
			}
		}
	}

	/**
	 * Direct presentation needs the device to support it, not to have it disabled, and the texture
	 * itself to qualify.
	 */
	private boolean directPresentAllowed(MetalTexture texture) {
		return this.device.directPresent
				&& !this.device.directPresentDisabled
				&& texture.canPresentDirect();
	}

	/**
	 * Only formats with 4-byte texels are captured, because the PNG is written as 4 channels with
	 * a row stride of width*4. For example, 1920x1080 needs 8,294,400 bytes.
	 */
	private void capture(MetalCommandEncoder encoder, MetalTextureView view) {
		MetalTexture texture = view.metalTexture();
		int width = texture.getWidth(0);
		int height = texture.getHeight(0);
		int texel = texture.getFormat().blockSize();
		if (texel != 4) {
			LoggerFactory.getLogger(MetalSurface.class).warn(
					"Pure Metal capture: unsupported format {}", texture.getFormat());
			return;
		}
		MetalBuffer buffer = new MetalBuffer(device, 1, (long) width * height * 4, null);
		// The PNG is written from the callback handed to the copy, and the buffer is read only
		// there. finally resets STB's global vertical-flip flag and closes the buffer even if the
		// write fails.
		encoder.copyTextureToBuffer(texture, buffer, 0L, () -> {
			try {
				Path out = FabricLoader.getInstance().getGameDir().resolve("puremetal-capture.png");
				STBImageWrite.stbi_flip_vertically_on_write(true);
				STBImageWrite.stbi_write_png(out.toString(), width, height, 4,
						MemoryUtil.memByteBuffer(buffer.contents(), width * height * 4), width * 4);
				LoggerFactory.getLogger(MetalSurface.class).info(
						"Pure Metal capture: frame {} saved to {}", CAPTURE_FRAME, out.getFileName());
			} finally {
				STBImageWrite.stbi_flip_vertically_on_write(false);
				buffer.close();
			}
		}, 0);
	}

	@Override
	public void present() {
	}

	@Override
	public Collection<GpuSurface.PresentMode> supportedPresentModes() {
		// Only FIFO and IMMEDIATE are offered, and configure treats FIFO as vsync on.
		return List.of(GpuSurface.PresentMode.FIFO, GpuSurface.PresentMode.IMMEDIATE);
	}

	@Override
	public synchronized void close() {
		if (this.closed) {
			return;
		}
		this.closed = true;
		if (this.device.presentSurface == this.surface) {
			this.device.presentSurface = 0L;
		}
		MetalNative.surfaceDestroy(this.surface);
		SDLMetal.SDL_Metal_DestroyView(this.view);
		if (this.device.liveSurface == this) {
			this.device.liveSurface = null;
		}
	}
}
