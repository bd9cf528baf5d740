/* Stand-in for Pure Metal's native Metal bridge (libpuremetal), for building and running Pure Metal here: shared declarations. */
/*
 * A memory-backed "GPU": objects are malloc'd, reference counted and passed to Java as their
 * address. Work runs at once on the calling thread; each submit is given a modelled GPU time and
 * is reported complete once that much wall time has passed on an in-order queue.
 *
 * Sampler codes (MetalSampler passes these to pm_sampler_create):
 *   address: 0 repeat, 1 clamp to edge, 2 mirrored repeat
 *   min/mag filter: 0 nearest, 1 linear
 *   mip filter: 0 nearest, 1 linear, 2 not mipmapped
 */
#ifndef PM_H
#define PM_H

#include <stdint.h>
#include <pthread.h>
#include <stddef.h>

#define EXPORT __attribute__((visibility("default")))

enum { K_DEVICE = 1, K_SURFACE, K_BUFFER, K_TEXTURE, K_VIEW, K_BUFTEX, K_SAMPLER, K_DEPTH,
       K_LIBRARY, K_FUNCTION, K_PIPELINE };

typedef struct device device;

typedef struct obj {
    int kind;
    int refs;
    device *dev;   /* the device this object holds a reference on (NULL for the device itself) */
    char *label;
    size_t bytes;  /* memory counted in the device's allocated size */
} obj;

typedef struct buffer { obj o; int64_t length; uint8_t *mem; } buffer;

typedef struct texture {
    obj o;
    int format, width, height, layers, mips, usage;
    uint8_t *mem;
} texture;

typedef struct view { obj o; texture *tex; int base_mip, mip_count, cube; } view;
typedef struct buftex { obj o; buffer *buf; int64_t offset, length; int format, texel; } buftex;
typedef struct sampler { obj o; int address_u, address_v, min_filter, mag_filter, mip_filter, anisotropy; float max_lod; } sampler;
typedef struct depth_state { obj o; int test, compare, write; } depth_state;
typedef struct library { obj o; char *source; int safe_math; } library;
typedef struct function { obj o; library *lib; char *name; int stage; int constant_index, constant_value; } function;
typedef struct pipeline {
    obj o;
    function *vertex, *fragment;
    int primitive, depth_format, color_count;
    int color_formats[8];
} pipeline;

enum { STAGE_NONE, STAGE_VERTEX, STAGE_FRAGMENT, STAGE_KERNEL };

/* Encoder kinds, in the order of the "encoders by kind" statistics (slots 29..34). */
enum { ENC_NONE = -1, ENC_RENDER = 0, ENC_CLEAR, ENC_BLIT, ENC_UPLOAD, ENC_COMPUTE, ENC_PRESENT };

/* Encode-profile categories (pm_enc_take slots 0..6) */
enum { CAT_PASS, CAT_BIND, CAT_DRAW, CAT_COPY, CAT_UPSCALE, CAT_SUBMIT, CAT_PRESENT };

typedef struct surface {
    obj o;
    int64_t layer;
    int width, height, vsync, tearing, pacing;
    int64_t refresh_ns;
    texture *back;                  /* the backbuffer a blit copies into (RGBA8_UNORM) */
    texture *shown;                 /* texture presented directly, still read until shown_submit completes */
    int64_t shown_submit, last_shown_ns;
    int64_t stats[7];               /* skippedNoDrawable, slotsBusy, presented, shown, submitToShownUs, hitches, shownCompared */
    int64_t present_gpu_ns, present_count;
} surface;

typedef struct pass {
    int open;
    int color_count;
    view *colors[8];
    int loads[8];
    view *depth;
    int depth_load;
    int width, height;
    int area[4], scissor[4];
    pipeline *pipe;
    depth_state *ds;
    int has_index_buffer, index32;
    int groups;
    int probes;                     /* probe batches issued in this pass */
} pass;

struct device {
    obj o;
    int debug_labels, metal4_encoding, metal4_compiler;
    int options[11];
    int failed;
    char last_error[512];
    int64_t allocated;
    double ns_per_pixel;

    /* submissions: in-order queue of modelled completion times (pm_completed may come from any thread) */
    pthread_mutex_t queue_lock;
    int64_t submitted, completed, gpu_end_ns;
    struct { int64_t index, end_ns; } inflight[64];
    int inflight_head, inflight_count;

    /* work recorded for the submit being built */
    double rec_pixels, rec_upload_pixels, rec_blit_pixels;
    int64_t rec_draws;
    int rec_early_uploads, rec_probe_batches, rec_valid_probe_batches;
    surface *rec_present;           /* surface presented in this submit, if any */
    int64_t rec_present_ns;

    /* encoders */
    int encoder;                    /* ENC_* of the encoder open now */
    pass pass;                      /* current pass; after pass_end it lingers while the render encoder stays open */

    /* counters, all read-and-reset */
    int64_t stat[40];
    int64_t gpu_ns, gpu_frames, upload_gpu_ns, upload_gpu_commands;
    int profile;
    int64_t profile_stat[6];
    int probe;
    int64_t probe_stat[6];
    struct { char key[200]; int64_t count; } pass_trace[64];
    int pass_trace_count;

    /* temporal upscaler */
    float temporal_params[38];
    int temporal_prepared;
    float *history;
    int history_w, history_h, history_frames;
    float jitter[2];
};

/* pm_device.c */
void *as(int64_t handle, int kind, const char *what);
void *new_obj(size_t size, int kind, device *dev, size_t bytes);
void retain(obj *o);
void release(obj *o);
void fail(device *d, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
void text_out(int64_t buf, int32_t cap, const char *text);
int64_t now_ns(void);
void trace_add(int type, int64_t a, int64_t b, int64_t c);
int64_t enc_begin(void);
void enc_end(int category, int64_t start);
void enc_count(int slot, int64_t n);

/* pm_texture.c */
int format_size(int format);
int is_depth_format(int format);
int format_known(int format);
int mip_width(const texture *t, int mip);
int mip_height(const texture *t, int mip);
uint8_t *texel_at(const texture *t, int mip, int layer, int x, int y);
void encode_texel(int format, const float rgba[4], double depth, uint8_t *out);
void decode_texel(int format, const uint8_t *in, float rgba[4]);
void fill_level(texture *t, int mip, int layer, const float rgba[4], double depth);
float *sample_level(const texture *t, int mip, int dw, int dh, float jx, float jy);
void store_level(texture *t, int mip, const float *rgba);
int blit_level(const texture *s, int smip, texture *t, int dmip);

/* pm_pass.c */
void pass_release(device *d);
void use_encoder(device *d, int kind, int closing);
void close_render_encoder(device *d, int closing);

/* pm_present.c */
void surface_presented(device *d, int64_t submit_index, int64_t gpu_end);
void temporal_drop(device *d);

/* exported calls also used inside the library */
int64_t pm_device_max_buffer_length(int64_t dev);
int64_t pm_completed(int64_t dev);
int64_t pm_texture_create(int64_t dev, int32_t format, int32_t width, int32_t height, int32_t layers, int32_t mips, int32_t usage);

#endif
