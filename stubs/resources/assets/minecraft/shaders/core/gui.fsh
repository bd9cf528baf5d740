// Stand-in for Minecraft's GUI fragment shader, for building and running Pure Metal here.
#version 450

layout(location = 0) in vec4 vertexColor;

layout(location = 0) out vec4 fragColor;

void main() {
    fragColor = vertexColor;
}
