// Pure Metal: spliced before main() of Sodium's stock block fragment shader, which defines
// sampleRGSS and sampleNearest itself. Specialisation constant 77 (1 = on, 0 = off) is set when
// the Metal function is built, so the off variant carries no early-out code.
layout(constant_id = 77) const bool PM_RGSS_EARLY_OUT = true;

// RGSS with an early out: its taps lie inside the pixel's footprint, so when that footprint stays
// within one texel every tap reads the same texel and one nearest sample gives the same colour.
vec4 pmSampleRGSS(sampler2D s, vec2 uv, vec2 texelSize) {
    // Derivatives before any branch, so every pixel of a quad takes them.
    vec2 reach = 0.5 * (abs(dFdx(uv)) + abs(dFdy(uv)));
    if (PM_RGSS_EARLY_OUT && floor((uv - reach) / texelSize) == floor((uv + reach) / texelSize)) {
        return sampleNearest(s, uv, texelSize);
    }
    return sampleRGSS(s, uv, texelSize);
}
