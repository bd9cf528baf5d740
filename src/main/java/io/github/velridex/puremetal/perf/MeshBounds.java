/*
 * Builds a padded axis-aligned box around vertex positions read from a buffer, either as three
 * floats or as Sodium's packed 20-bit coordinates, and returns null for unusable input.
 */
package io.github.velridex.puremetal.perf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jspecify.annotations.Nullable;

/** Axis-aligned bounds of the vertex positions in a buffer. */
public record MeshBounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    public static @Nullable MeshBounds scan(ByteBuffer vertices, int count, int stride, int offset, boolean sodium) {
        // Packed positions take two ints (8 bytes); float positions take three floats (12 bytes).
        int required = sodium ? 8 : 12;
        // Rejects empty counts and offsets that would put the position past the stride; the long
        // product keeps count * stride from overflowing int.
        if (count <= 0 || stride < required || offset < 0 || offset > stride - required || (long)count * stride > vertices.remaining()) {
            return null;
        }
        // A duplicate leaves the caller's position and byte order untouched, and reads here use
        // native order.
        ByteBuffer data = vertices.duplicate().order(ByteOrder.nativeOrder());
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (int vertex = 0; vertex < count; vertex++) {
            // Absolute reads start at the buffer's current position; vertex 2 with stride 32 and
            // offset 4 reads at position + 68.
            int position = data.position() + vertex * stride + offset;
            float x;
            float y;
            float z;
            if (sodium) {
                int packedHigh = data.getInt(position);
                int packedLow = data.getInt(position + 4);
                x = decode(packedHigh, packedLow, 0);
                y = decode(packedHigh, packedLow, 10);
                z = decode(packedHigh, packedLow, 20);
            } else {
                x = data.getFloat(position);
                y = data.getFloat(position + 4);
                z = data.getFloat(position + 8);
            }
            // Any NaN or infinite coordinate voids the whole result.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                return null;
            }
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
        // Each side moves out one float step, so the box strictly contains every vertex.
        minX = Math.nextDown(minX);
        minY = Math.nextDown(minY);
        minZ = Math.nextDown(minZ);
        maxX = Math.nextUp(maxX);
        maxY = Math.nextUp(maxY);
        maxZ = Math.nextUp(maxZ);
        // Widening Float.MAX_VALUE gives infinity, which also returns null.
        return Float.isFinite(minX) && Float.isFinite(minY) && Float.isFinite(minZ)
            && Float.isFinite(maxX) && Float.isFinite(maxY) && Float.isFinite(maxZ)
            ? new MeshBounds(minX, minY, minZ, maxX, maxY, maxZ)
            : null;
    }

    public static float decode(int packedHigh, int packedLow, int shift) {
        // Joins a 20-bit value from the high 10 bits in packedHigh and the low 10 bits in packedLow.
        // The result maps 0..2^20-1 onto -8 to about 24 in steps of 1/32768.
        int coordinate = ((packedHigh >>> shift) & 0x3ff) << 10 | ((packedLow >>> shift) & 0x3ff);
        return coordinate * (1.0f / 32768.0f) - 8.0f;
    }
}
