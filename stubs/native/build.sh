#!/usr/bin/env bash
# Builds the native stand-ins into the build directory given as $1 (Maven passes ${project.build.directory}):
#   $1/classes/natives/libpuremetal.dylib  the libpuremetal stand-in (pm_*.c): an ELF library under the name the mod loads
#   $1/native/libsdl-metal-view.so         the SDL Metal view stand-in (sdl_metal_view.c), loaded by LWJGL as libSDL3,
#   $1/native/libSDL3.so.0                 with LWJGL's real libSDL3 (unpacked by Maven to $1/sdl/linux/<arch>/) beside it
set -euo pipefail
mkdir -p "$1"
out=$(cd "$1" && pwd)
src=$(cd "$(dirname "$0")" && pwd)

mkdir -p "$out/classes/natives" "$out/native"
gcc -O2 -shared -fPIC -fvisibility=hidden -Wall -Wextra -Wno-unused-parameter \
    -o "$out/classes/natives/libpuremetal.dylib" "$src"/pm_*.c -lm -lpthread

case "$(uname -m)" in
    x86_64) arch=x64 ;;
    aarch64 | arm64) arch=arm64 ;;
    *) arch=$(uname -m) ;;
esac
sdl="$out/sdl/linux/$arch/org/lwjgl/sdl/libSDL3.so"
[ -f "$sdl" ] || sdl=$(find "$out/sdl/linux" -path '*/org/lwjgl/sdl/libSDL3.so' 2>/dev/null | head -n 1)
if [ -z "$sdl" ] || [ ! -f "$sdl" ]; then
    echo "stubs/native/build.sh: LWJGL's libSDL3.so is not unpacked under $out/sdl/linux" >&2
    exit 1
fi
cp -f "$sdl" "$out/native/libSDL3.so.0"
gcc -O2 -shared -fPIC -Wall -Wextra \
    -o "$out/native/libsdl-metal-view.so" "$src/sdl_metal_view.c" \
    -Wl,--no-as-needed "$out/native/libSDL3.so.0" -ldl -Wl,-rpath,'$ORIGIN'
