/* Stand-in for SDL's Metal view functions (SDL_Metal_*, in libSDL3), for running Pure Metal here: LWJGL loads this library as libSDL3, and everything else comes from LWJGL's real libSDL3.so.0, which it links. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdlib.h>

#define SDL_WINDOW_METAL 0x20000000ULL

typedef struct SDL_Window SDL_Window;
extern bool SDL_SetError(const char *fmt, ...);

/* The layer handle MetalSurface hands to pm_surface_create; it only has to be a live, non-zero address. */
typedef struct { SDL_Window *window; } metal_layer;
typedef struct { SDL_Window *window; metal_layer layer; } metal_view;

/* Windows are made without the Metal flag, which SDL's drivers here would refuse. */
SDL_Window *SDL_CreateWindow(const char *title, int w, int h, uint64_t flags) {
    static SDL_Window *(*real)(const char *, int, int, uint64_t);
    if (!real) real = (SDL_Window *(*)(const char *, int, int, uint64_t))dlsym(RTLD_NEXT, "SDL_CreateWindow");
    if (!real) {
        SDL_SetError("SDL_CreateWindow not found in libSDL3.so.0");
        return NULL;
    }
    return real(title, w, h, flags & ~SDL_WINDOW_METAL);
}

void *SDL_Metal_CreateView(SDL_Window *window) {
    if (!window) {
        SDL_SetError("Invalid window");
        return NULL;
    }
    metal_view *view = calloc(1, sizeof *view);
    if (!view) {
        SDL_SetError("Out of memory");
        return NULL;
    }
    view->window = view->layer.window = window;
    return view;
}

void *SDL_Metal_GetLayer(void *view) {
    if (!view) {
        SDL_SetError("Invalid Metal view");
        return NULL;
    }
    return &((metal_view *)view)->layer;
}

void SDL_Metal_DestroyView(void *view) {
    free(view);
}
