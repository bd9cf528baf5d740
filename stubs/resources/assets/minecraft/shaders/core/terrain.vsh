// Stand-in for Minecraft's terrain vertex shader, for building and running Pure Metal here.
#version 450

layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 3) in uvec2 UV2;

// Bindings are the uniforms' positions in the pipeline's layout.
layout(std140, binding = 0) uniform Projection {
    mat4 ProjMat;
    mat4 ModelViewMat;
};
// One texel per drawn section: its origin relative to the camera; a draw's instance picks its section.
layout(binding = 1) uniform samplerBuffer ChunkSections;

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;

void main() {
    vec3 pos = Position + texelFetch(ChunkSections, gl_InstanceIndex).xyz;
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    // UV2 holds block and sky light, 0..15 each, times 16.
    float light = max(float(UV2.x), float(UV2.y)) / 240.0;
    vertexColor = vec4(Color.rgb * (0.1 + 0.9 * light), Color.a);
    texCoord0 = UV0;
}
