/*
 * Decides which terrain chunks are built at full detail and which coarse, using a circle of
 * full-detail chunks around the camera. update recomputes the camera chunk and the radius and
 * publishes them together as one immutable Policy, so coarseAt and needsRebuild always read a
 * consistent set of values. A radius of -1 means LOD is off and every chunk stays full.
 */
package io.github.velridex.puremetal.lod;

import io.github.velridex.puremetal.backend.MetalUpscaler;

import net.minecraft.client.Minecraft;

public final class TerrainLod {
	public static final int MIN_RENDER_DISTANCE = 16;
	public static final byte NONE = 0;
	public static final byte FULL = 1;
	public static final byte COARSE = 2;

	private record Policy(int cameraChunkX, int cameraChunkZ, int radius) {}

	/**
	 * The radius starts at -1, so nothing is coarse before the first update.
	 */
	private static volatile Policy policy = new Policy(0, 0, -1);
	public static final int MAX_REBUILDS_PER_FRAME = 32;

	private TerrainLod() {}

	public static int fullRadius(int renderDistance, boolean enabled, int ratioPercent) {
		if (!enabled || renderDistance < MIN_RENDER_DISTANCE) return -1;
		// This is the ceiling of the percentage: distance 32 at 80% gives (2560 + 99) / 100 = 26.
		// Distance 16 at 95% gives 16, which equals the distance, so -1 is returned.
		int r = (renderDistance * ratioPercent + 99) / 100;
		return r >= renderDistance ? -1 : r;
	}

	public static boolean update(double cameraX, double cameraZ) {
		// Flooring before the arithmetic shift keeps negatives correct: x = -0.5 gives -1 >> 4 =
		// -1, which is chunk -1.
		int cx = (int) Math.floor(cameraX) >> 4;
		int cz = (int) Math.floor(cameraZ) >> 4;
		Minecraft mc = Minecraft.getInstance();
		int r = fullRadius(mc.options.getEffectiveRenderDistance(),
				TerrainLodConfig.enabled() && MetalUpscaler.active(), TerrainLodConfig.ratioPercent());
		Policy old = policy;
		// The result tells the caller whether the camera chunk or the radius moved.
		boolean changed = cx != old.cameraChunkX || cz != old.cameraChunkZ || r != old.radius;
		if (changed) policy = new Policy(cx, cz, r);
		return changed;
	}

	public static void setForTest(int chunkX, int chunkZ, int fullRadius) {
		policy = new Policy(chunkX, chunkZ, fullRadius);
	}

	public static int radius() {
		return policy.radius;
	}

	public static boolean coarseAt(int chunkX, int chunkZ) {
		Policy p = policy;
		return wantsCoarse(p.radius, chunkX - p.cameraChunkX, chunkZ - p.cameraChunkZ);
	}

	public static boolean needsRebuild(byte built, int chunkX, int chunkZ) {
		Policy p = policy;
		return needsRebuild(built, p.radius, chunkX - p.cameraChunkX, chunkZ - p.cameraChunkZ);
	}

	public static boolean wantsCoarse(int r, int dx, int dz) {
		// A chunk is coarse only strictly outside the circle; long arithmetic keeps the squares
		// from overflowing.
		return r >= 0 && (long) dx * dx + (long) dz * dz > (long) r * r;
	}

	// Full sections get one chunk of slack before turning coarse, so the boundary does not flip back and forth.
	public static boolean needsRebuild(byte built, int r, int dx, int dz) {
		long d2 = (long) dx * dx + (long) dz * dz;
		return switch (built) {
			// With r = 10, a full section at dx = 11 (d2 = 121) stays full and only rebuilds from
			// d2 = 122, while a coarse one rebuilds once it is back within d2 <= 100. NONE and any
			// other value never trigger a rebuild.
			case FULL -> r >= 0 && d2 > (long) (r + 1) * (r + 1);
			case COARSE -> r < 0 || d2 <= (long) r * r;
			default -> false;
		};
	}
}
