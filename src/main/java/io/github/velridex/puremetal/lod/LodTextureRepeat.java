/*
 * Wraps a shader source so that the stock vanilla terrain shader and the stock Sodium opaque block
 * shader are rewritten as they are read. The vertex stage gains the local position and a per-face
 * repeat flag, and the fragment stage has its sample expression replaced with LOD or early-out
 * RGSS helpers. A shader is patched only when the SHA-256 of its text matches a fixed digest, so
 * edited shaders pass through unchanged. On the mesh side, rectangle and eligible pick faces that
 * map one whole sprite, and mark tags their UVs so the patched vanilla vertex shader can recognise
 * them. The most recent wrapper is kept in current, which ready reads.
 */
package io.github.velridex.puremetal.lod;

import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.ShadercIncludeResult;

public final class LodTextureRepeat {
	/**
	 * Both switches are read once from system properties when the class loads, and both default to
	 * on.
	 */
	public static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("puremetal.experimentalLodTextures", "true"));
	public static final boolean EARLY_OUT =
			Boolean.parseBoolean(System.getProperty("puremetal.rgssEarlyOut", "true"));
	public static final int EARLY_OUT_CONSTANT_ID = 77;
	private static final String VANILLA_SAMPLING_INCLUDE =
			"ffd52a2ed71dc43f83295c71ba7648e20b5b81d3ae43b8d64b027b1881c55c7b";
	public static final int SODIUM_FLAG = 128;
	private static final Identifier VANILLA = Identifier.fromNamespaceAndPath("minecraft", "core/terrain");
	private static final Identifier SODIUM = Identifier.fromNamespaceAndPath("sodium", "blocks/block_layer_opaque");
	/**
	 * Holds the most recent wrapper; it is volatile so that ready, called from another thread,
	 * sees a fully built Source.
	 */
	private static volatile Source current;

	private LodTextureRepeat() {}

	/**
	 * Called again with the same original (by identity, not equals), this returns the cached
	 * wrapper, so the hashing in the Source constructor runs once per source object. With both
	 * features off, the original comes back unwrapped and current is left untouched.
	 */
	public static synchronized ShaderSource wrap(ShaderSource original) {
		if (!ENABLED && !EARLY_OUT) return original;
		Source old = current;
		if (old != null && old.original == original) return old;
		Source next = new Source(original);
		current = next;
		return next;
	}

	/**
	 * Returns false until a wrapper exists and the matching shader pair has hashed as stock.
	 * Asking about Sodium runs that check and caches the result on the first call. It also needs
	 * ENABLED, even though wrap still wraps when only EARLY_OUT is on.
	 */
	public static boolean ready(boolean sodium) {
		Source source = current;
		return ENABLED && source != null && (sodium ? source.sodium() : source.vanilla);
	}

	public static ShaderSource originalSource(ShaderSource source) {
		return source instanceof Source wrapped ? wrapped.original : source;
	}

	/**
	 * The sprite's own atlas bounds are the rectangle the quad must cover; a quad with no sprite
	 * is never eligible.
	 */
	public static boolean eligible(BakedQuad q) {
		TextureAtlasSprite sprite = q.materialInfo().sprite();
		return sprite != null && rectangle(q, sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1());
	}

	// True when the quad covers a full unit face and maps the whole sprite as an axis-aligned rectangle.
	public static boolean rectangle(BakedQuad q, float u0, float v0, float u1, float v1) {
		// Axis ordinals are X=0, Y=1 and Z=2, and t1 and t2 are the two in-plane axes; for
		// example, a Y-facing face uses X (0) and Z (2).
		int axis = q.direction().getAxis().ordinal();
		int t1 = axis == 0 ? 1 : 0;
		int t2 = axis == 2 ? 1 : 2;
		long c00 = 0, c01 = 0, c10 = 0, c11 = 0;
		int seen = 0;
		for (int i = 0; i < 4; i++) {
			float a = q.position(i).get(t1);
			float b = q.position(i).get(t2);
			// Each in-plane coordinate must be exactly 0 or 1, so the face spans the whole block.
			if ((a != 0 && a != 1) || (b != 0 && b != 1)) return false;
			// The corner index puts a in bit 1 and b in bit 0, so (1,0) gives 2 and (1,1) gives 3.
			int corner = (a == 1 ? 2 : 0) | (b == 1 ? 1 : 0);
			// A repeated corner means two vertices coincide, so the quad is rejected.
			if ((seen & 1 << corner) != 0) return false;
			seen |= 1 << corner;
			long uv = q.packedUV(i);
			if (!Float.isFinite(UVPair.unpackU(uv)) || !Float.isFinite(UVPair.unpackV(uv))) return false;
			switch (corner) {
				case 0 -> c00 = uv;
				case 1 -> c01 = uv;
				case 2 -> c10 = uv;
				case 3 -> c11 = uv;
			}
		}
		// seen == 15 means all four corners were found; the sprite bounds must also form a
		// non-empty range inside [0,1].
		if (seen != 15 || !(u1 > u0) || !(v1 > v0) || u0 < 0 || v0 < 0 || u1 > 1 || v1 > 1) return false;
		float u00 = UVPair.unpackU(c00), v00 = UVPair.unpackV(c00);
		float u01 = UVPair.unpackU(c01), v01 = UVPair.unpackV(c01);
		float u10 = UVPair.unpackU(c10), v10 = UVPair.unpackV(c10);
		float u11 = UVPair.unpackU(c11), v11 = UVPair.unpackV(c11);
		// The tolerance is 2% of the sprite size: for a sprite 1/64 wide, eu = 0.015625 * 0.02 =
		// 0.0003125.
		float eu = (u1 - u0) * 0.02f, ev = (v1 - v0) * 0.02f;
		// Every vertex UV must lie on one of the sprite's edges in both U and V.
		for (int i = 0; i < 4; i++) {
			float u = UVPair.unpackU(q.packedUV(i)), v = UVPair.unpackV(q.packedUV(i));
			if (Math.min(Math.abs(u - u0), Math.abs(u - u1)) > eu
					|| Math.min(Math.abs(v - v0), Math.abs(v - v1)) > ev) return false;
		}
		float au = u10 - u00, av = v10 - v00, bu = u01 - u00, bv = v01 - v00;
		// The corner UVs must form a parallelogram (c11 = c10 + c01 - c00), checked with a
		// tolerance one hundred times tighter than the edge tolerance.
		if (Math.abs(u11 - u10 - u01 + u00) > eu * 0.01f
				|| Math.abs(v11 - v10 - v01 + v00) > ev * 0.01f) return false;
		// One side of the quad must change only U and the other only V, in either order, so the
		// quad's edges stay aligned with the texture axes.
		return Math.abs(au) > eu && Math.abs(av) < ev && Math.abs(bu) < eu && Math.abs(bv) > ev
				|| Math.abs(au) < eu && Math.abs(av) > ev && Math.abs(bu) > eu && Math.abs(bv) < ev;
	}

	// Flags a repeating face by shifting U into [2, 3]; the vertex shader undoes the shift.
	public static long mark(long uv) {
		// U is taken to occupy the high 32 bits and V the low 32, which are kept unchanged. A U in
		// [0,1] becomes 2.0 to 3.0, the range the vanilla vertex patch tests for.
		return (long) Float.floatToRawIntBits(UVPair.unpackU(uv) + 2.0f) << 32 | uv & 0xFFFF_FFFFL;
	}

	// Compares the SHA-256 of the source with the expected hash of the unmodified shader.
	private static boolean stock(String source, String hash) {
		// A missing shader never counts as stock.
		if (source == null) return false;
		try {
			// The hex digest is lower case, as HexFormat.of() produces. An AssertionError is used
			// because every Java platform must provide SHA-256.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(source.getBytes(StandardCharsets.UTF_8))).equals(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError(e);
		}
	}

	public static String helper() {
		return resource("lod_repeat.glsl");
	}

	/**
	 * Loads a text file from the mod's shader assets; a missing resource or a read failure becomes
	 * an IllegalStateException.
	 */
	private static String resource(String name) {
		try (InputStream in = LodTextureRepeat.class
				.getResourceAsStream("/assets/puremetal/shaders/" + name)) {
			if (in == null) throw new IllegalStateException("Missing shader resource " + name);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the native shaderc include result behind the cached include and hashes its text. A
	 * null pointer, empty content, content over 1 MiB or any RuntimeException yields false, which
	 * turns off only the vanilla early-out.
	 */
	private static boolean stockSamplingInclude(ShaderSource source) {
		try {
			ShaderSource.CachedIncludeSource include =
					source.getInclude(Identifier.parse("minecraft:texture_sampling.glsl"));
			if (include == null || include.includeResultPtr() == 0L) return false;
			ShadercIncludeResult result = ShadercIncludeResult.create(include.includeResultPtr());
			long length = result.content_length();
			long address = MemoryUtil.memGetAddress(result.address() + ShadercIncludeResult.CONTENT);
			if (address == 0L || length <= 0L || length > 1_048_576L) return false;
			// The 1 MiB cap above keeps the int cast from overflowing.
			ByteBuffer content = MemoryUtil.memByteBuffer(address, (int) length);
			return stock(StandardCharsets.UTF_8.decode(content).toString(), VANILLA_SAMPLING_INCLUDE);
		} catch (RuntimeException unsupported) {
			return false;
		}
	}

	public static String patch(String source, boolean sodium, ShaderType type, boolean lod, boolean earlyOut) {
		// The varying slots differ per pipeline: Sodium uses 4 and 5, and vanilla uses 5 and 6.
		int location = sodium ? 4 : 5;
		String qualifiers = type == ShaderType.VERTEX ? "out" : "in";
		String varyings = "\nlayout(location = " + location + ") " + qualifiers + " vec3 pmLocalPos;\n"
				+ "layout(location = " + (location + 1) + ") flat " + qualifiers + " uint pmRepeatFace;\n";
		if (type == ShaderType.VERTEX) {
			// Without LOD the vertex stage needs no change, because early-out edits only the
			// fragment stage.
			if (!lod) return source;
			String init = sodium
					? "pmLocalPos = _vert_position; pmRepeatFace = (_material_params & " + SODIUM_FLAG + "u) != 0u ? 1u : 0u;"
					: "pmLocalPos = Position; pmRepeatFace = UV0.x >= 2.0 && UV0.x <= 3.0 ? 1u : 0u;";
			// String.replace swaps every occurrence, so the declarations go in front of each
			// matching main header.
			source = source.replace("void main() {", varyings + "\nvoid main() {");
			// Vanilla subtracts 2 from a marked U before it reaches the fragment stage; Sodium
			// reads the flag bit from its material params instead.
			source = sodium
					? source.replace("_vert_init();", "_vert_init();\n" + init)
					: source.replace("texCoord0 = UV0;", init + "\ntexCoord0 = UV0 - vec2(pmRepeatFace != 0u ? 2.0 : 0.0, 0.0);");
		} else {
			// Without early-out, a stub defines the constant as false and forwards pmSampleRGSS to
			// the stock sampleRGSS, so the rewritten expression still compiles.
			String rgss = earlyOut ? resource(sodium ? "rgss_early_out_sodium.glsl" : "rgss_early_out_vanilla.glsl")
					: "const bool PM_RGSS_EARLY_OUT = false;\n"
					+ "vec4 pmSampleRGSS(sampler2D s, vec2 uv, vec2 p) { return sampleRGSS(s, uv, p); }\n";
			String old = sodium
					? "u_UseRGSS ? sampleRGSS(u_BlockTex, v_TexCoord, u_TexelSize) : sampleNearest(u_BlockTex, v_TexCoord, u_TexelSize)"
					: "(UseRgss == 1 ? sampleRGSS(Sampler0, texCoord0, 1.0f / TextureSize) : sampleNearest(Sampler0, texCoord0, 1.0f / TextureSize))";
			String replacement;
			if (lod) {
				source = source.replace("void main() {", varyings + rgss + helper() + "\nvoid main() {");
				replacement = sodium
						? "pmSampleLod(u_BlockTex, v_TexCoord, u_TexelSize, u_UseRGSS, pmLocalPos, pmRepeatFace)"
						: "pmSampleLod(Sampler0, texCoord0, 1.0f / TextureSize, UseRgss == 1, pmLocalPos, pmRepeatFace)";
			} else {
				source = source.replace("void main() {", rgss + "\nvoid main() {");
				// Only the RGSS call is redirected; the condition and the nearest-sampling branch
				// stay as they were.
				replacement = old.replace("sampleRGSS(", "pmSampleRGSS(");
			}
			// If the stock sample expression is absent, the patch fails with
			// IllegalArgumentException instead of returning a partly edited shader.
			if (!source.contains(old)) throw new IllegalArgumentException("Unsupported LOD shader sample expression");
			source = source.replace(old, replacement);
		}
		return source;
	}

	/**
	 * A ShaderSource that forwards to the wrapped source and patches only shaders whose text
	 * hashed as stock.
	 */
	private static final class Source implements ShaderSource {
		final ShaderSource original;
		final boolean vanilla;
		final boolean vanillaEarlyOut;
		private Boolean sodiumStock;

		Source(ShaderSource original) {
			this.original = original;
			// Vanilla needs both the vertex and the fragment text to match. It is checked when the
			// wrapper is built, while the Sodium check waits until it is first asked for.
			vanilla = stock(original.getShader(VANILLA, ShaderType.VERTEX),
					"001120e03dd7b9d690d3c98a1563334497c465f79ce14dc557d3d4caa02299a0")
					&& stock(original.getShader(VANILLA, ShaderType.FRAGMENT),
					"e440d13f0c3c3aa0ae584a7e006410e4318922c5bc3c94a7a1be28b89b221bf9");
			// Vanilla early-out also requires the texture_sampling include to be stock.
			vanillaEarlyOut = EARLY_OUT && vanilla && stockSamplingInclude(original);
		}

		/**
		 * Hashes the Sodium pair once and caches the result; the method is synchronized so that
		 * concurrent first calls agree.
		 */
		synchronized boolean sodium() {
			if (sodiumStock == null) {
				sodiumStock = stock(original.getShader(SODIUM, ShaderType.VERTEX),
						"eb663f22c1be14a3a1e391601e466a77b420f8e087f2edf2b06c0c9e64342ce8")
						&& stock(original.getShader(SODIUM, ShaderType.FRAGMENT),
						"380c49c7463bed6382cb993e39a55e4a07e4c00462f8980fc020b66e29bd27a1");
			}
			return sodiumStock;
		}

		@Override
		public String getShader(Identifier id, ShaderType type) {
			String source = original.getShader(id, type);
			boolean isSodium = id.equals(SODIUM);
			// Any other id, or text that did not hash as stock, is returned as it is.
			boolean stock = vanilla && id.equals(VANILLA) || isSodium && sodium();
			if (!stock) return source;
			boolean lod = ENABLED;
			// Sodium gets early-out whenever the switch is on; vanilla gets it only when its
			// sampling include also matched.
			boolean earlyOut = EARLY_OUT && (isSodium || vanillaEarlyOut);
			return !lod && !earlyOut ? source : patch(source, isSodium, type, lod, earlyOut);
		}

		@Override
		public ShaderSource.CachedIncludeSource getInclude(Identifier id) {
			return original.getInclude(id);
		}

		/**
		 * The wrapper holds nothing of its own, so closing it does not close the original.
		 */
		public void close() {}
	}
}
