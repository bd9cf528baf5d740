// Stand-in for Minecraft's full-screen blit fragment shader, for building and running Pure Metal here.
#version 450

layout(binding = 0) uniform sampler2D InSampler;

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

void main() {
    fragColor = texture(InSampler, texCoord);
}
