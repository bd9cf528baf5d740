/*
 * Maps RenderPearl formats, topologies, compare functions and blend settings to fixed integer
 * codes. Format codes are built once, during class initialization, by looking up each GpuFormat
 * name in FORMAT_NAMES, so the order of that list alone defines them. The other mappings are
 * exhaustive switch expressions with hard-coded numbers, so reordering or renumbering their cases
 * changes the codes every caller receives.
 */
package io.github.velridex.puremetal.backend;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendOp;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.List;

/**
 * Translation tables between RenderPearl enums and the integer codes the
 * native library uses. {@link #verifyNativeTables} checks the format table
 * size against the native one.
 */
final class MetalConst {
    /** {@link GpuFormat} names; a name's index is its native format code. */
    static final List<String> FORMAT_NAMES = List.of(
            "R8_UNORM", "R8_SNORM",
            "RG8_UNORM", "RG8_SNORM",
            "RGB8_UNORM", "RGB8_SNORM",
            "RGBA8_UNORM", "RGBA8_SNORM",
            "R16_UNORM", "R16_SNORM",
            "RG16_UNORM", "RG16_SNORM",
            "RGB16_UNORM", "RGB16_SNORM",
            "RGBA16_UNORM", "RGBA16_SNORM",
            "R8_UINT", "R8_SINT",
            "RG8_UINT", "RG8_SINT",
            "RGB8_UINT", "RGB8_SINT",
            "RGBA8_UINT", "RGBA8_SINT",
            "R16_UINT", "R16_SINT",
            "RG16_UINT", "RG16_SINT",
            "RGB16_UINT", "RGB16_SINT",
            "RGBA16_UINT", "RGBA16_SINT",
            "R32_UINT", "R32_SINT",
            "RG32_UINT", "RG32_SINT",
            "RGB32_UINT", "RGB32_SINT",
            "RGBA32_UINT", "RGBA32_SINT",
            "R16_FLOAT", "RG16_FLOAT", "RGB16_FLOAT", "RGBA16_FLOAT",
            "R32_FLOAT", "RG32_FLOAT", "RGB32_FLOAT", "RGBA32_FLOAT",
            "RGB10A2_UNORM", "RGB10A2_UINT", "RG11B10_FLOAT",
            "D32_FLOAT", "D32_FLOAT_S8_UINT", "D24_UNORM_S8_UINT",
            "D16_UNORM", "S8_UINT");

    /**
     * Indexed by GpuFormat ordinal; an entry is -1 when the format's name is absent from
     * FORMAT_NAMES, because indexOf returns -1 for a miss.
     */
    private static final int[] FORMAT_CODES = new int[GpuFormat.values().length];

    static {
        for (GpuFormat format : GpuFormat.values()) {
            // indexOf is a linear search, but it runs only once per format, here in the static
            // initializer, and never on the lookup path.
            FORMAT_CODES[format.ordinal()] = FORMAT_NAMES.indexOf(format.name());
        }
    }

    private MetalConst() {
    }

    /**
     * Returns -1 for a format missing from FORMAT_NAMES; isPixelFormatSupported screens out that
     * case before asking the native side.
     */
    static int format(GpuFormat format) {
        return FORMAT_CODES[format.ordinal()];
    }

    static void verifyNativeTables() {
        // Only the counts are compared, so the order of FORMAT_NAMES must separately match the
        // native numbering for codes to line up.
        int count = MetalNative.formatCount();
        if (count != FORMAT_NAMES.size()) {
            throw new IllegalStateException("Pure Metal format table mismatch: native " + count + ", Java " + FORMAT_NAMES.size());
        }
    }

    /** Whether the native device supports this format; formats missing from the table are unsupported. */
    static boolean isPixelFormatSupported(GpuFormat format) {
        int code = format(format);
        return code >= 0 && MetalNative.pixelFormatSupported(code) != 0;
    }

    static final int PRIM_TRIANGLES = 0;
    static final int PRIM_TRIANGLE_STRIP = 1;
    static final int PRIM_LINES = 2;
    static final int PRIM_LINE_STRIP = 3;
    static final int PRIM_POINTS = 4;

    /** LINES, QUADS and TRIANGLE_FAN are drawn as triangle lists. */
    static int primitive(PrimitiveTopology topology) {
        return switch (topology) {
            // As a switch expression with no default, it must name every topology; QUADS, for
            // instance, yields PRIM_TRIANGLES, code 0.
            case LINES, TRIANGLES, TRIANGLE_FAN, QUADS -> PRIM_TRIANGLES;
            case TRIANGLE_STRIP -> PRIM_TRIANGLE_STRIP;
            case DEBUG_LINES -> PRIM_LINES;
            case DEBUG_LINE_STRIP -> PRIM_LINE_STRIP;
            case POINTS -> PRIM_POINTS;
        };
    }

    static int compare(CompareOp op) {
        return switch (op) {
            // Codes run from 0 for ALWAYS_PASS to 7 for NEVER_PASS, with the ordered comparisons
            // between them from LESS_THAN at 1 to GREATER_THAN at 6.
            case ALWAYS_PASS -> 0;
            case LESS_THAN -> 1;
            case LESS_THAN_OR_EQUAL -> 2;
            case EQUAL -> 3;
            case NOT_EQUAL -> 4;
            case GREATER_THAN_OR_EQUAL -> 5;
            case GREATER_THAN -> 6;
            case NEVER_PASS -> 7;
        };
    }

    static int blendFactor(BlendFactor factor) {
        return switch (factor) {
            // Factors are numbered in alphabetical order of their names, from CONSTANT_ALPHA at 0
            // to ZERO at 14.
            case CONSTANT_ALPHA -> 0;
            case CONSTANT_COLOR -> 1;
            case DST_ALPHA -> 2;
            case DST_COLOR -> 3;
            case ONE -> 4;
            case ONE_MINUS_CONSTANT_ALPHA -> 5;
            case ONE_MINUS_CONSTANT_COLOR -> 6;
            case ONE_MINUS_DST_ALPHA -> 7;
            case ONE_MINUS_DST_COLOR -> 8;
            case ONE_MINUS_SRC_ALPHA -> 9;
            case ONE_MINUS_SRC_COLOR -> 10;
            case SRC_ALPHA -> 11;
            case SRC_ALPHA_SATURATE -> 12;
            case SRC_COLOR -> 13;
            case ZERO -> 14;
        };
    }

    static int blendOp(BlendOp op) {
        return switch (op) {
            // The five operations take codes 0 to 4 in the order listed, ADD first and MAX last.
            case ADD -> 0;
            case SUBTRACT -> 1;
            case REVERSE_SUBTRACT -> 2;
            case MIN -> 3;
            case MAX -> 4;
        };
    }
}
