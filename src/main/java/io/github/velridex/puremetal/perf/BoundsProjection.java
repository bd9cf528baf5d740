/*
 * Computes a conservative pixel rectangle and nearest depth for a translated axis-aligned box.
 * Each of the eight corners is translated, then passed through the model and projection matrices
 * by transform, which carries an error radius beside each component; the divide by w then takes
 * the extremes over the interval bounds. The widest x and y and the smallest depth over all
 * corners become pixel bounds padded by a pixel and a depth nudged one float step lower. Any
 * non-finite value, a corner with w too small, or a depth outside 0..1 makes the whole result
 * null.
 */
package io.github.velridex.puremetal.perf;

import org.jspecify.annotations.Nullable;

/**
 * Conservative projection of mesh bounds to a screen rectangle and nearest depth, widened by
 * the tracked rounding error of every step.
 */
public final class BoundsProjection {
    /**
     * Pixel rectangle clamped to the viewport with x0 < x1 and y0 < y1, plus a nearest depth
     * strictly between 0 and 1.
     */
    public record Query(int x0, int y0, int x1, int y1, float nearest) {}

    private BoundsProjection() {
    }

    /**
     * Same as the full form with translationBound 0 and reverseDepth false.
     */
    public static @Nullable Query project(
        MeshBounds bounds,
        float[] model,
        float[] projection,
        float translationX,
        float translationY,
        float translationZ,
        int width,
        int height
    ) {
        return project(bounds, model, projection, translationX, translationY, translationZ, width, height, 0.0f);
    }

    /**
     * Same as the full form with reverseDepth false.
     */
    public static @Nullable Query project(
        MeshBounds bounds,
        float[] model,
        float[] projection,
        float translationX,
        float translationY,
        float translationZ,
        int width,
        int height,
        float translationBound
    ) {
        return project(bounds, model, projection, translationX, translationY, translationZ, width, height, translationBound, false);
    }

    public static @Nullable Query project(
        MeshBounds bounds,
        float[] model,
        float[] projection,
        float translationX,
        float translationY,
        float translationZ,
        int width,
        int height,
        float translationBound,
        boolean reverseDepth
    ) {
        // Rejects a negative or non-finite translation error, an empty viewport, and matrices that
        // are not 16 floats long.
        if (!Float.isFinite(translationBound) || translationBound < 0.0f || width <= 0 || height <= 0 || model.length != 16 || projection.length != 16) {
            return null;
        }
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minDepth = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        float[] translation = new float[]{translationX, translationY, translationZ};
        // Bits 0, 1 and 2 of corner choose max over min for x, y and z, so corner 5 is (maxX,
        // minY, maxZ).
        for (int corner = 0; corner < 8; corner++) {
            double[] position = {
                (corner & 1) == 0 ? bounds.minX() : bounds.maxX(),
                (corner & 2) == 0 ? bounds.minY() : bounds.maxY(),
                (corner & 4) == 0 ? bounds.minZ() : bounds.maxZ(),
                1.0
            };
            double[] positionError = new double[4];
            for (int axis = 0; axis < 3; axis++) {
                position[axis] += translation[axis];
                // Each translated coordinate gets an error of two float spacings at its value plus
                // translationBound; w keeps exactly 1 with zero error.
                positionError[axis] = 2.0f * Math.ulp((float) position[axis]) + translationBound;
                if (!Double.isFinite(position[axis]) || !Double.isFinite(positionError[axis])) {
                    return null;
                }
            }
            double[][] viewResult = transform(model, position, positionError);
            double[] view = viewResult[0];
            double[] viewError = viewResult[1];
            double[][] clipResult = transform(projection, view, viewError);
            double[] clip = clipResult[0];
            double[] clipError = clipResult[1];
            double wMin = clip[3] - clipError[3];
            double wMax = clip[3] + clipError[3];
            // Every corner needs w above 0.001 and 0 < z < w across its whole error interval, or
            // no rectangle is returned.
            if (!Double.isFinite(wMin) || wMin <= 0.001 || clip[2] - clipError[2] <= 0.0 || clip[2] + clipError[2] >= wMin) {
                return null;
            }
            // With w positive across its interval, x/w is extreme at a corner of the value and w
            // intervals, so these four quotients bound every possible NDC value.
            for (int axis = 0; axis < 2; axis++) {
                double a = (clip[axis] - clipError[axis]) / wMin;
                double b = (clip[axis] - clipError[axis]) / wMax;
                double c = (clip[axis] + clipError[axis]) / wMin;
                double d = (clip[axis] + clipError[axis]) / wMax;
                double lower = Math.min(Math.min(a, b), Math.min(c, d));
                double upper = Math.max(Math.max(a, b), Math.max(c, d));
                if (!Double.isFinite(lower) || !Double.isFinite(upper)) {
                    return null;
                }
                if (axis == 0) {
                    minX = Math.min(minX, lower);
                    maxX = Math.max(maxX, upper);
                } else {
                    minY = Math.min(minY, lower);
                    maxY = Math.max(maxY, upper);
                }
            }
            // Standard depth takes the lowest possible z/w; reverse depth takes the highest and
            // flips it as 1 minus it, so the minimum still tracks the closest point.
            double depth = reverseDepth ? 1.0 - (clip[2] + clipError[2]) / wMin : (clip[2] - clipError[2]) / wMax;
            minDepth = Math.min(minDepth, depth);
        }
        // NDC -1..1 maps onto 0..width, padded by a pixel and clamped; with width 100, x from -0.5
        // to 0.5 gives x0 = 24 and x1 = 76.
        int x0 = (int) Math.max(0.0, Math.floor((minX + 1.0) * width * 0.5) - 1.0);
        int y0 = (int) Math.max(0.0, Math.floor((minY + 1.0) * height * 0.5) - 1.0);
        int x1 = (int) Math.min(width, Math.ceil((maxX + 1.0) * width * 0.5) + 1.0);
        int y1 = (int) Math.min(height, Math.ceil((maxY + 1.0) * height * 0.5) + 1.0);
        // One float step down, so the float conversion cannot land above the true bound.
        float nearest = Math.nextDown((float) minDepth);
        if (x0 >= x1 || y0 >= y1 || !Float.isFinite(nearest) || nearest <= 0.0f || nearest >= 1.0f) {
            return null;
        }
        return new Query(x0, y0, x1, y1, nearest);
    }

    /**
     * Multiplies a column-major matrix by the vector; each row's radius sums coefficient times
     * input error, a relative term of 32 × 2^-23 times the sum of absolute products, and 2^-1022
     * so it is never zero.
     */
    private static double[][] transform(float[] matrix, double[] components, double[] componentError) {
        double[] transformed = new double[4];
        double[] radius = new double[4];
        for (int row = 0; row < 4; row++) {
            double absolute = 0.0;
            for (int column = 0; column < 4; column++) {
                double coefficient = matrix[column * 4 + row];
                transformed[row] += coefficient * components[column];
                absolute += Math.abs(coefficient * components[column]);
                radius[row] += Math.abs(coefficient) * componentError[column];
            }
            radius[row] += absolute * 32.0 * 0x1.0p-23 + 0x1.0p-1022;
        }
        return new double[][]{transformed, radius};
    }
}
