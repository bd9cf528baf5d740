// Stand-in for Sodium's terrain fragment shader, for building and running Pure Metal here.
#version 450

layout(binding = 2) uniform sampler2D Sampler0;

layout(location = 0) in vec4 vertexColor;
layout(location = 1) in vec2 texCoord0;
layout(location = 2) flat in float alphaCutoff;

layout(location = 0) out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
    if (color.a < alphaCutoff) {
        discard;
    }
    fragColor = color;
}
