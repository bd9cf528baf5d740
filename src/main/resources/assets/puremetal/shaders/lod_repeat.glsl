// Pure Metal: spliced before main() of a stock terrain fragment shader, after pmSampleRGSS. An LOD
// face covers two blocks on each in-plane axis but maps its sprite once; repeatFace != 0 marks such
// a face, and the sprite is then drawn once per block, as at full detail.
vec4 pmSampleLod(sampler2D s, vec2 uv, vec2 texelSize, bool useRgss, vec3 localPos, uint repeatFace) {
    // Derivatives before any branch, so every pixel of a quad takes them.
    vec3 px = dFdx(localPos), py = dFdy(localPos);
    vec2 ux = dFdx(uv), uy = dFdy(uv);
    if (repeatFace != 0u) {
        // The face's two in-plane axes: the ones its normal does not point along.
        vec3 n = abs(cross(px, py));
        vec2 qx = px.yz, qy = py.yz, q = localPos.yz;
        if (n.y >= n.x && n.y >= n.z) { qx = px.xz; qy = py.xz; q = localPos.xz; }
        else if (n.z >= n.x && n.z >= n.y) { qx = px.xy; qy = py.xy; q = localPos.xy; }
        float det = qx.x * qy.y - qx.y * qy.x;
        if (abs(det) > 1e-12) {
            // UV change per block along each axis (columns), from the screen derivatives.
            mat2 perBlock = mat2(ux, uy) * inverse(mat2(qx, qy));
            // Position in the 2×2 cell (cells start at even coordinates), then the shift that
            // moves the second block back to the start of the sprite: t - 2 floor(t).
            vec2 t = q - 2.0 * floor(q * 0.5);
            uv += perBlock * (t - 2.0 * floor(t));
        }
    }
    return useRgss ? pmSampleRGSS(s, uv, texelSize) : sampleNearest(s, uv, texelSize);
}
