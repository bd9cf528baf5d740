// Stand-in for Minecraft's GUI vertex shader, for building and running Pure Metal here.
#version 450

layout(location = 0) in vec2 Position;
layout(location = 1) in vec4 Color;

// The GUI's size in GUI pixels; (0, 0) is the top left corner.
layout(std140, binding = 0) uniform GuiProjection {
    vec2 ScreenSize;
};

layout(location = 0) out vec4 vertexColor;

void main() {
    gl_Position = vec4(Position / ScreenSize * vec2(2.0, -2.0) + vec2(-1.0, 1.0), 0.0, 1.0);
    vertexColor = Color;
}
