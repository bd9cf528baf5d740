// Stand-in for Sodium's terrain vertex shader, for building and running Pure Metal here.
#version 450

// The compact chunk vertex (20 bytes).
layout(location = 0) in uvec2 Position;      // 10 high / 10 low bits per axis of (p + 8) * 32768
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 TexCoord;
layout(location = 3) in uvec4 LightMaterial; // block light, sky light (0..240), material bits, section index in region

// Bindings are the uniforms' positions in the pipeline's layout.
layout(std140, binding = 0) uniform Projection {
    mat4 ProjMat;
    mat4 ModelViewMat;
};
// The region's origin relative to the camera.
layout(std140, binding = 1) uniform RegionOffset {
    vec4 Offset;
};

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;
layout(location = 2) flat out float alphaCutoff;

const float CUTOFFS[4] = float[](0.0, 0.1, 0.5, 1.0);

void main() {
    uvec3 shifts = uvec3(0u, 10u, 20u);
    uvec3 fixedPos = (((uvec3(Position.x) >> shifts) & 0x3FFu) << 10u) | ((uvec3(Position.y) >> shifts) & 0x3FFu);
    uint section = LightMaterial.w;
    vec3 sectionOffset = vec3((section >> 5u) & 7u, (section >> 3u) & 3u, section & 7u) * 16.0;
    vec3 pos = Offset.xyz + sectionOffset + vec3(fixedPos) / 32768.0 - 8.0;
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    float light = max(float(LightMaterial.x), float(LightMaterial.y)) / 240.0;
    vertexColor = vec4(Color.rgb * (0.1 + 0.9 * light), Color.a);
    texCoord0 = TexCoord;
    alphaCutoff = CUTOFFS[LightMaterial.z & 3u];
}
