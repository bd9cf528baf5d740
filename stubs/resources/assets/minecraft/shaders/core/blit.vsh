// Stand-in for Minecraft's full-screen blit vertex shader, for building and running Pure Metal here.
#version 450

layout(location = 0) out vec2 texCoord;

// One triangle covering the target: vertices 0, 1, 2 at (-1, -1), (3, -1), (-1, 3).
void main() {
    vec2 corner = vec2((gl_VertexIndex << 1) & 2, gl_VertexIndex & 2);
    gl_Position = vec4(corner * 2.0 - 1.0, 0.0, 1.0);
    texCoord = vec2(corner.x, 1.0 - corner.y);
}
