/* Stand-in for Pure Metal's native Metal bridge (libpuremetal), for building and running Pure Metal here: surface and presenting, spatial and temporal upscalers. */
/*
 * A surface owns an RGBA8_UNORM backbuffer the size it was configured to; a blit resamples the
 * presented texture into it (pm_standin_surface_read reads it back). A present is "shown" when
 * its submit's modelled GPU work ends, on the next refresh boundary when vsync is on.
 * The spatial upscaler is bilinear, with an unsharp mask when the MetalFX path is asked for; the
 * temporal one samples with the jitter undone and blends into a history while the camera rests.
 */
#include "pm.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RGBA8_UNORM 6

EXPORT int64_t pm_surface_create(int64_t dev, int64_t layer) {
    device *d = as(dev, K_DEVICE, "pm_surface_create");
    if (!d || !layer) return 0;
    surface *s = new_obj(sizeof(surface), K_SURFACE, d, 0);
    if (!s) return 0;
    s->layer = layer;
    return (int64_t)(intptr_t)s;
}

EXPORT void pm_surface_configure(int64_t surf, int32_t width, int32_t height, int32_t vsync, int32_t tearing) {
    int64_t t0 = now_ns();
    surface *s = as(surf, K_SURFACE, "pm_surface_configure");
    if (!s) return;
    device *d = s->o.dev;
    if (width < 1 || height < 1) {
        fail(d, "pm_surface_configure: %dx%d", width, height);
        return;
    }
    if (width != s->width || height != s->height) {
        texture *back = (texture *)(intptr_t)pm_texture_create((int64_t)(intptr_t)d, RGBA8_UNORM, width, height, 1, 1, 0);
        if (!back) return;
        if (s->back) release(&s->back->o);
        s->back = back;
        s->width = width;
        s->height = height;
    }
    s->vsync = vsync;
    s->tearing = tearing;
    int64_t took = now_ns() - t0;
    if (took > d->stat[39]) d->stat[39] = took;
}

EXPORT void pm_surface_set_pacing(int64_t surf, int64_t refresh_ns, int32_t pacing) {
    surface *s = as(surf, K_SURFACE, "pm_surface_set_pacing");
    if (!s) return;
    s->refresh_ns = refresh_ns > 0 ? refresh_ns : 0;
    s->pacing = pacing;
}

/* Presents a texture view: copies (resampling if needed) into the backbuffer. Returns 2 when the
 * texture itself could be shown (single level and layer, surface size and format), else 1. */
EXPORT int32_t pm_surface_blit(int64_t dev, int64_t surf, int64_t tex_view, int64_t error, int32_t error_cap,
                               int32_t allow_direct) {
    int64_t t0 = enc_begin();
    device *d = as(dev, K_DEVICE, "pm_surface_blit");
    surface *s = as(surf, K_SURFACE, "pm_surface_blit");
    view *v = as(tex_view, K_VIEW, "pm_surface_blit");
    if (!d || !s || !v || d->pass.open || is_depth_format(v->tex->format)) {
        text_out(error, error_cap, !d || !s || !v ? "bad device, surface or texture handle"
                                   : d->pass.open ? "present inside a render pass" : "a depth texture cannot be presented");
        return 0;
    }
    if (!s->back) {              /* not configured yet: no drawable to present into */
        s->stats[0]++;
        return 0;
    }
    /* With vsync the layer's drawables are one on screen and two queued: a third waits until the earlier one is shown. */
    int64_t wait = s->vsync && s->refresh_ns && s->last_shown_ns ? s->last_shown_ns - s->refresh_ns - now_ns() : 0;
    if (wait > 0) nanosleep(&(struct timespec){ wait / 1000000000LL, wait % 1000000000LL }, NULL);
    texture *t = v->tex;
    trace_add(7, 0, 0, 0);
    trace_add(8, 0, 0, 0);
    use_encoder(d, ENC_PRESENT, 4);
    if (!blit_level(t, v->base_mip, s->back, 0)) {
        text_out(error, error_cap, "out of memory while presenting");
        return 0;
    }
    int direct = allow_direct && v->base_mip == 0 && t->mips == 1 && t->layers == 1
                 && t->width == s->width && t->height == s->height && t->format == RGBA8_UNORM;
    if (direct) {
        retain(&t->o);
        if (s->shown) release(&s->shown->o);
        s->shown = t;
        s->shown_submit = d->submitted + 1;
    }
    double pixels = (double)s->width * s->height;
    d->rec_pixels += pixels;
    s->present_gpu_ns += (int64_t)(pixels * d->ns_per_pixel);
    s->present_count++;
    s->stats[2]++;
    d->rec_present = s;
    enc_end(CAT_PRESENT, t0);
    return direct ? 2 : 1;
}

/* Called by pm_submit for the submit holding a present: works out when it is shown. */
void surface_presented(device *d, int64_t submit_index, int64_t gpu_end) {
    surface *s = d->rec_present;
    d->rec_present = NULL;
    (void)submit_index;
    int64_t shown = gpu_end, refresh = s->vsync ? s->refresh_ns : 0;
    if (refresh) {
        shown = (gpu_end + refresh - 1) / refresh * refresh;
        if (s->last_shown_ns && shown < s->last_shown_ns + refresh) shown = s->last_shown_ns + refresh;
    }
    s->stats[3]++;
    s->stats[4] += (shown - now_ns()) / 1000;
    if (refresh && s->last_shown_ns) {
        s->stats[6]++;
        if (shown - s->last_shown_ns > refresh * 3 / 2) s->stats[5]++;
    }
    s->last_shown_ns = shown;
    trace_add(9, shown, 0, 0);
}

/* A directly presented texture is read until the submit that presented it completes. */
EXPORT int32_t pm_surface_texture_busy(int64_t surf, int64_t tex) {
    surface *s = as(surf, K_SURFACE, "pm_surface_texture_busy");
    if (!s || !s->shown || (int64_t)(intptr_t)s->shown != tex) return 0;
    return pm_completed((int64_t)(intptr_t)s->o.dev) < s->shown_submit;
}

EXPORT void pm_surface_take_stats(int64_t surf, int64_t out) {
    surface *s = (surface *)(intptr_t)surf;
    int64_t *o = (int64_t *)(intptr_t)out;
    for (int i = 0; i < 7; i++) {
        o[i] = s->stats[i];
        s->stats[i] = 0;
    }
}

EXPORT void pm_surface_take_present_gpu(int64_t surf, int64_t out) {
    surface *s = (surface *)(intptr_t)surf;
    int64_t *o = (int64_t *)(intptr_t)out;
    o[0] = s->present_gpu_ns / 1000;
    o[1] = s->present_count;
    s->present_gpu_ns %= 1000;
    s->present_count = 0;
}

EXPORT void pm_surface_destroy(int64_t surf) {
    surface *s = as(surf, K_SURFACE, "pm_surface_destroy");
    if (!s) return;
    if (s->o.dev->rec_present == s) s->o.dev->rec_present = NULL;
    release(&s->o);
}

/* Stand-in only, for tests: copies the backbuffer (RGBA8, rows top first) into buf, at most
 * capacity bytes, and returns width << 32 | height (0 before the surface is configured). */
EXPORT int64_t pm_standin_surface_read(int64_t surf, int64_t buf, int64_t capacity) {
    surface *s = as(surf, K_SURFACE, "pm_standin_surface_read");
    if (!s || !s->back) return 0;
    int64_t bytes = (int64_t)s->width * s->height * 4;
    memcpy((void *)(intptr_t)buf, s->back->mem, (size_t)(bytes < capacity ? bytes : capacity));
    return (int64_t)s->width << 32 | s->height;
}

/* ---- upscalers ---- */

static int colour_views(device *d, view *src, view *dst, const char *what) {
    if (!d) return 0;
    if (!src || !dst) {
        fail(d, "%s: bad texture view", what);
        return 0;
    }
    if (d->pass.open || is_depth_format(src->tex->format) || is_depth_format(dst->tex->format)) {
        fail(d, "%s: %s", what, d->pass.open ? "inside a render pass" : "source and destination must be colour textures");
        return 0;
    }
    return 1;
}

/* Unsharp mask: each pixel moves away from the mean of its four neighbours by amount. */
static void sharpen(float *rgba, int w, int h, float amount) {
    float *src = malloc(sizeof(float) * 4 * (size_t)w * h);
    if (!src || amount <= 0) {
        free(src);
        return;
    }
    memcpy(src, rgba, sizeof(float) * 4 * (size_t)w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            const float *c = src + 4 * ((size_t)y * w + x);
            const float *l = src + 4 * ((size_t)y * w + (x > 0 ? x - 1 : x)), *r = src + 4 * ((size_t)y * w + (x + 1 < w ? x + 1 : x));
            const float *u = src + 4 * ((size_t)(y > 0 ? y - 1 : y) * w + x), *dn = src + 4 * ((size_t)(y + 1 < h ? y + 1 : y) * w + x);
            for (int i = 0; i < 3; i++)
                rgba[4 * ((size_t)y * w + x) + i] = fmaxf(0, c[i] + amount * (c[i] - (l[i] + r[i] + u[i] + dn[i]) / 4));
        }
    free(src);
}

/* Returns 1 when the sharpened (MetalFX-path) scale ran, 0 for plain bilinear, -1 on error. */
EXPORT int32_t pm_upscale(int64_t dev, int64_t src_view, int64_t dst_view, int32_t metal_fx, float sharpness) {
    int64_t t0 = enc_begin();
    device *d = as(dev, K_DEVICE, "pm_upscale");
    view *src = as(src_view, K_VIEW, "pm_upscale"), *dst = as(dst_view, K_VIEW, "pm_upscale");
    if (!colour_views(d, src, dst, "pm_upscale")) return -1;
    use_encoder(d, ENC_COMPUTE, -1);
    int w = mip_width(dst->tex, dst->base_mip), h = mip_height(dst->tex, dst->base_mip);
    float *rgba = sample_level(src->tex, src->base_mip, w, h, 0, 0);
    if (!rgba) {
        fail(d, "pm_upscale: out of memory");
        return -1;
    }
    if (metal_fx) sharpen(rgba, w, h, sharpness);
    store_level(dst->tex, dst->base_mip, rgba);
    free(rgba);
    d->rec_pixels += (double)w * h;
    enc_end(CAT_UPSCALE, t0);
    return metal_fx != 0;
}

void temporal_drop(device *d) {
    free(d->history);
    d->history = NULL;
    d->history_w = d->history_h = d->history_frames = 0;
    d->temporal_prepared = 0;
}

EXPORT void pm_upscale_reset(int64_t dev) {
    device *d = as(dev, K_DEVICE, "pm_upscale_reset");
    if (d) temporal_drop(d);
}

EXPORT int32_t pm_temporal_supported(int64_t dev) {
    return as(dev, K_DEVICE, "pm_temporal_supported") != NULL;
}

/* params: 0-15 inverse current view-projection, 16-31 previous, 32-34 camera delta, 36 output scale. */
EXPORT int32_t pm_temporal_prepare(int64_t dev, int64_t depth_view, int64_t src_view, int64_t dst_view, int64_t params) {
    device *d = as(dev, K_DEVICE, "pm_temporal_prepare");
    view *depth = as(depth_view, K_VIEW, "pm_temporal_prepare depth");
    view *src = as(src_view, K_VIEW, "pm_temporal_prepare"), *dst = as(dst_view, K_VIEW, "pm_temporal_prepare");
    if (!colour_views(d, src, dst, "pm_temporal_prepare") || !depth || !params) return -1;
    if (!is_depth_format(depth->tex->format) || mip_width(depth->tex, depth->base_mip) != mip_width(src->tex, src->base_mip)
        || mip_height(depth->tex, depth->base_mip) != mip_height(src->tex, src->base_mip)) {
        fail(d, "pm_temporal_prepare: the depth texture must be a depth format of the source's size");
        return -1;
    }
    memcpy(d->temporal_params, (const void *)(intptr_t)params, sizeof d->temporal_params);
    d->temporal_prepared = 1;
    return 1;
}

EXPORT int32_t pm_temporal_upscale(int64_t dev, int64_t src_view, int64_t hand_depth, int64_t dst_view,
                                   float jitter_x, float jitter_y, int32_t reset) {
    int64_t t0 = enc_begin();
    device *d = as(dev, K_DEVICE, "pm_temporal_upscale");
    view *src = as(src_view, K_VIEW, "pm_temporal_upscale"), *dst = as(dst_view, K_VIEW, "pm_temporal_upscale");
    if (!colour_views(d, src, dst, "pm_temporal_upscale")) return -1;
    if (!d->temporal_prepared || (hand_depth && !as(hand_depth, K_VIEW, "pm_temporal_upscale hand depth"))) {
        fail(d, "pm_temporal_upscale: %s", d->temporal_prepared ? "bad hand depth" : "not prepared");
        return -1;
    }
    d->temporal_prepared = 0;
    use_encoder(d, ENC_COMPUTE, -1);
    int w = mip_width(dst->tex, dst->base_mip), h = mip_height(dst->tex, dst->base_mip);
    float *rgba = sample_level(src->tex, src->base_mip, w, h, jitter_x, jitter_y);
    if (!rgba) {
        fail(d, "pm_temporal_upscale: out of memory");
        return -1;
    }
    if (!d->history || d->history_w != w || d->history_h != h) {
        free(d->history);
        d->history = malloc(sizeof(float) * 4 * (size_t)w * h);
        d->history_w = w;
        d->history_h = h;
        d->stat[12]++;
        reset = 1;
    }
    if (reset) {
        d->stat[13]++;
        d->history_frames = 0;
    }
    const float *p = d->temporal_params;
    int moved = p[32] != 0 || p[33] != 0 || p[34] != 0;
    float weight = fmaxf(0.25f, 1.0f / (float)(d->history_frames + 1));
    for (size_t i = 0; i < 4 * (size_t)w * h; i++)
        d->history[i] = reset || moved ? rgba[i] : d->history[i] * (1 - weight) + rgba[i] * weight;
    store_level(dst->tex, dst->base_mip, d->history);
    free(rgba);
    d->history_frames++;
    d->jitter[0] = jitter_x;
    d->jitter[1] = jitter_y;
    d->stat[14]++;
    d->stat[24] += (int64_t)((double)w * h * d->ns_per_pixel);
    d->rec_pixels += (double)w * h;
    enc_end(CAT_UPSCALE, t0);
    return 1;
}

EXPORT int32_t pm_temporal_info(int64_t dev, int64_t buf, int32_t cap) {
    device *d = as(dev, K_DEVICE, "pm_temporal_info");
    if (!d || !d->history) return 0;
    char text[256];
    snprintf(text, sizeof text, "stand-in temporal upscaler: %dx%d output, %d frames accumulated, jitter %.3f,%.3f",
             d->history_w, d->history_h, d->history_frames, d->jitter[0], d->jitter[1]);
    text_out(buf, cap, text);
    return 1;
}
