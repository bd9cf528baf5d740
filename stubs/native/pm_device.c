/* Stand-in for Pure Metal's native Metal bridge (libpuremetal), for building and running Pure Metal here: objects, device, submits, counters, frame trace. */
/*
 * GPU time model: each submit costs ns_per_pixel * (pixels written + DRAW_PIXELS * draws), a
 * draw counting as much as 1024 pixels. Pixels written: render pass areas (per attachment), clears, texture copies, upscales and
 * surface blits; buffer copies count 4 bytes as one pixel. ns_per_pixel comes from the
 * environment variable PUREMETAL_STANDIN_GPU_NS_PER_PIXEL (default 0.05). Submits run on an
 * in-order queue: a submit starts when both it and the previous one have been submitted, and
 * counts as completed once its end time has passed on the monotonic clock.
 * The GPU name comes from PUREMETAL_STANDIN_GPU_NAME (default "Stand-in Apple M1"); the GPU
 * family is read from it ("Apple M<n>" is Apple<6+n>, "Apple A<n>" is Apple<n-7>).
 */
#include "pm.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define DRAW_PIXELS 1024.0

int64_t now_ns(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static void sleep_until(int64_t t) {
    int64_t wait = t - now_ns();
    if (wait > 0) {
        struct timespec ts = { wait / 1000000000LL, wait % 1000000000LL };
        nanosleep(&ts, NULL);
    }
}

void text_out(int64_t buf, int32_t cap, const char *text) {
    if (buf && cap > 0) snprintf((char *)(intptr_t)buf, (size_t)cap, "%s", text);
}

/* Records an error as the device's last error and prints the first few. */
void fail(device *d, const char *fmt, ...) {
    static int printed;
    char msg[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    if (d) memcpy(d->last_error, msg, sizeof msg);
    if (printed++ < 20) fprintf(stderr, "[puremetal stand-in] %s\n", msg);
}

/* ---- objects ---- */

void *new_obj(size_t size, int kind, device *dev, size_t bytes) {
    obj *o = calloc(1, size);
    if (!o) return NULL;
    o->kind = kind;
    o->refs = 1;
    o->bytes = bytes;
    if (dev) {
        o->dev = dev;
        retain(&dev->o);
        __atomic_add_fetch(&dev->allocated, (int64_t)bytes, __ATOMIC_RELAXED);
    }
    return o;
}

void retain(obj *o) {
    if (o) __atomic_add_fetch(&o->refs, 1, __ATOMIC_RELAXED);
}

void release(obj *o) {
    if (!o || __atomic_sub_fetch(&o->refs, 1, __ATOMIC_ACQ_REL) > 0) return;
    switch (o->kind) {
    case K_BUFFER: free(((buffer *)o)->mem); break;
    case K_TEXTURE: free(((texture *)o)->mem); break;
    case K_VIEW: release(&((view *)o)->tex->o); break;
    case K_BUFTEX: release(&((buftex *)o)->buf->o); break;
    case K_LIBRARY: free(((library *)o)->source); break;
    case K_FUNCTION: release(&((function *)o)->lib->o); free(((function *)o)->name); break;
    case K_PIPELINE:
        release(&((pipeline *)o)->vertex->o);
        if (((pipeline *)o)->fragment) release(&((pipeline *)o)->fragment->o);
        break;
    case K_SURFACE: {
        surface *s = (surface *)o;
        if (s->back) release(&s->back->o);
        if (s->shown) release(&s->shown->o);
        break;
    }
    case K_DEVICE: free(((device *)o)->history); pthread_mutex_destroy(&((device *)o)->queue_lock); break;
    }
    device *dev = o->dev;
    int64_t bytes = (int64_t)o->bytes;
    free(o->label);
    free(o);
    if (dev) {
        __atomic_sub_fetch(&dev->allocated, bytes, __ATOMIC_RELAXED);
        release(&dev->o);
    }
}

/* The object behind a handle, or NULL (with an error) when it is 0 or of another kind. */
void *as(int64_t handle, int kind, const char *what) {
    obj *o = (obj *)(intptr_t)handle;
    if (!o || o->kind != kind) {
        fail(NULL, "%s: bad handle %#llx", what, (unsigned long long)handle);
        return NULL;
    }
    return o;
}

EXPORT void pm_release(int64_t handle) {
    if (handle) release((obj *)(intptr_t)handle);
}

EXPORT void pm_set_label(int64_t object, int64_t label) {
    obj *o = (obj *)(intptr_t)object;
    if (!o || !label) return;
    free(o->label);
    o->label = strdup((const char *)(intptr_t)label);
}

/* ---- device ---- */

static const char *gpu_name(void) {
    const char *name = getenv("PUREMETAL_STANDIN_GPU_NAME");
    return name && *name ? name : "Stand-in Apple M1";
}

/* Apple GPU family from the name: M1 and A14 are Apple7. 0 when the name tells none. */
static int gpu_family(const char *name) {
    const char *p = strstr(name, "Apple M");
    if (p && p[7] >= '0' && p[7] <= '9') return 6 + atoi(p + 7);
    p = strstr(name, "Apple A");
    if (p && p[7] >= '0' && p[7] <= '9') return atoi(p + 7) - 7;
    return 0;
}

EXPORT int32_t pm_device_check(int64_t name_buf, int32_t capacity) {
    text_out(name_buf, capacity, gpu_name());
    return gpu_family(gpu_name()) >= 7;
}

EXPORT int64_t pm_device_create(int32_t debug_labels, int32_t metal4) {
    device *d = new_obj(sizeof(device), K_DEVICE, NULL, 0);
    if (!d) return 0;
    d->debug_labels = debug_labels;
    d->metal4_encoding = metal4 != 0;
    d->encoder = ENC_NONE;
    pthread_mutex_init(&d->queue_lock, NULL);
    const char *cost = getenv("PUREMETAL_STANDIN_GPU_NS_PER_PIXEL");
    d->ns_per_pixel = cost && *cost ? atof(cost) : 0.05;
    if (d->ns_per_pixel < 0) d->ns_per_pixel = 0;
    return (int64_t)(intptr_t)d;
}

EXPORT void pm_device_name(int64_t dev, int64_t buf, int32_t cap) {
    (void)dev;
    text_out(buf, cap, gpu_name());
}

/* The working set a unified-memory GPU recommends: three quarters of the machine's memory. */
EXPORT int64_t pm_device_working_set(int64_t dev) {
    (void)dev;
    return (int64_t)sysconf(_SC_PHYS_PAGES) * sysconf(_SC_PAGESIZE) / 4 * 3;
}

EXPORT int64_t pm_device_max_buffer_length(int64_t dev) {
    return pm_device_working_set(dev) / 2;
}

EXPORT int64_t pm_device_allocated_size(int64_t dev) {
    device *d = (device *)(intptr_t)dev;
    return __atomic_load_n(&d->allocated, __ATOMIC_RELAXED);
}

EXPORT void pm_device_last_error(int64_t dev, int64_t buf, int32_t cap) {
    device *d = as(dev, K_DEVICE, "pm_device_last_error");
    text_out(buf, cap, d ? d->last_error : "no device");
}

EXPORT int32_t pm_device_failed(int64_t dev) {
    return ((device *)(intptr_t)dev)->failed;
}

EXPORT void pm_device_destroy(int64_t dev) {
    device *d = as(dev, K_DEVICE, "pm_device_destroy");
    if (!d) return;
    close_render_encoder(d, -1);
    pass_release(d);
    temporal_drop(d);
    release(&d->o);
}

EXPORT void pm_set_option(int64_t dev, int32_t option, int32_t value) {
    device *d = as(dev, K_DEVICE, "pm_set_option");
    if (d && option >= 0 && option < 11) d->options[option] = value;
}

/* The stand-in GPU has Metal 4: the compiler follows the request; encoding is fixed at creation. */
EXPORT int32_t pm_metal4_enable(int64_t dev, int32_t desired, int64_t reason, int32_t cap) {
    device *d = as(dev, K_DEVICE, "pm_metal4_enable");
    if (!d) return 0;
    d->metal4_compiler = desired != 0;
    text_out(reason, cap, "");
    return d->metal4_compiler;
}

EXPORT int32_t pm_metal4_encoding(int64_t dev, int64_t reason, int32_t cap) {
    device *d = as(dev, K_DEVICE, "pm_metal4_encoding");
    text_out(reason, cap, d ? "" : "no device");
    return d ? d->metal4_encoding : 0;
}

EXPORT int32_t pm_profile_enable(int64_t dev) {
    device *d = as(dev, K_DEVICE, "pm_profile_enable");
    return d ? (d->profile = 1) : 0;
}

/* The probe is a compute kernel; a source without one is refused. */
EXPORT int32_t pm_probe_enable(int64_t dev, int64_t msl) {
    device *d = as(dev, K_DEVICE, "pm_probe_enable");
    if (!d || !msl || !strstr((const char *)(intptr_t)msl, "kernel")) return 0;
    return d->probe = 1;
}

static int64_t take(int64_t *counter) {
    int64_t v = *counter;
    *counter = 0;
    return v;
}

EXPORT int64_t pm_take_gpu_ns(int64_t dev) { return take(&((device *)(intptr_t)dev)->gpu_ns); }
EXPORT int64_t pm_take_gpu_frames(int64_t dev) { return take(&((device *)(intptr_t)dev)->gpu_frames); }
EXPORT int64_t pm_take_upload_gpu_ns(int64_t dev) { return take(&((device *)(intptr_t)dev)->upload_gpu_ns); }
EXPORT int64_t pm_take_upload_gpu_commands(int64_t dev) { return take(&((device *)(intptr_t)dev)->upload_gpu_commands); }

EXPORT int64_t pm_take_stat(int64_t dev, int32_t which) {
    device *d = (device *)(intptr_t)dev;
    return which >= 0 && which < 40 ? take(&d->stat[which]) : 0;
}

EXPORT int64_t pm_take_profile_stat(int64_t dev, int32_t which) {
    device *d = (device *)(intptr_t)dev;
    return which >= 0 && which < 6 ? take(&d->profile_stat[which]) : 0;
}

EXPORT void pm_take_probe_stats(int64_t dev, int64_t out) {
    device *d = (device *)(intptr_t)dev;
    int64_t *o = (int64_t *)(intptr_t)out;
    for (int i = 0; i < 6; i++) o[i] = take(&d->probe_stat[i]);
}

/* "count<TAB>pass description" lines for each kind of pass begun since the last take. */
EXPORT int32_t pm_take_pass_trace(int64_t dev, int64_t buf, int32_t cap) {
    device *d = (device *)(intptr_t)dev;
    char *out = (char *)(intptr_t)buf;
    int len = 0;
    for (int i = 0; i < d->pass_trace_count; i++) {
        int n = snprintf(out + len, (size_t)(cap - len), "%lld\t%s\n",
                         (long long)d->pass_trace[i].count, d->pass_trace[i].key);
        if (n >= cap - len) break;
        len += n;
    }
    d->pass_trace_count = 0;
    return len;
}

/* ---- submits ---- */

/* Call with queue_lock held. */
static void retire(device *d) {
    int64_t now = now_ns();
    while (d->inflight_count > 0 && d->inflight[d->inflight_head].end_ns <= now) {
        d->completed = d->inflight[d->inflight_head].index;
        d->inflight_head = (d->inflight_head + 1) % 64;
        d->inflight_count--;
    }
}

EXPORT void pm_submit(int64_t dev, int64_t index) {
    device *d = as(dev, K_DEVICE, "pm_submit");
    if (!d) return;
    int64_t t0 = enc_begin();
    if (d->pass.open) fail(d, "submit %lld while a render pass is open", (long long)index);
    close_render_encoder(d, -1);
    d->encoder = ENC_NONE;

    double upload_px = d->rec_upload_pixels;
    double frame_px = d->rec_pixels + DRAW_PIXELS * (double)d->rec_draws;
    int64_t upload_ns = (int64_t)(upload_px * d->ns_per_pixel);
    int64_t frame_ns = (int64_t)(frame_px * d->ns_per_pixel);
    pthread_mutex_lock(&d->queue_lock);
    retire(d);
    while (d->inflight_count == 64) {        /* queue full: wait for the oldest */
        int64_t oldest = d->inflight[d->inflight_head].end_ns;
        pthread_mutex_unlock(&d->queue_lock);
        sleep_until(oldest);
        pthread_mutex_lock(&d->queue_lock);
        retire(d);
    }
    int64_t now = now_ns();
    int64_t start = now > d->gpu_end_ns ? now : d->gpu_end_ns;
    int64_t end = start + upload_ns + frame_ns;
    d->gpu_end_ns = end;
    d->inflight[(d->inflight_head + d->inflight_count) % 64].index = index;
    d->inflight[(d->inflight_head + d->inflight_count) % 64].end_ns = end;
    d->inflight_count++;
    if (index > d->submitted) d->submitted = index;
    pthread_mutex_unlock(&d->queue_lock);

    d->gpu_ns += frame_ns;
    d->gpu_frames++;
    enc_count(12, 1);
    enc_count(13, 1);
    if (d->rec_early_uploads) {
        d->upload_gpu_ns += upload_ns;
        d->upload_gpu_commands++;
        enc_count(12, 1);
        enc_count(13, 1);
    }
    if (d->profile) {
        d->profile_stat[0] += end - start;
        d->profile_stat[3]++;
        if (d->rec_blit_pixels > 0) {
            d->profile_stat[2] += (int64_t)(d->rec_blit_pixels * d->ns_per_pixel);
            d->profile_stat[5]++;
        }
    }
    if (d->metal4_encoding && d->options[2]) d->stat[28]++;
    if (d->probe) {
        d->probe_stat[4] += d->rec_probe_batches;
        d->probe_stat[5] += d->rec_valid_probe_batches;
    }
    trace_add(5, index, 0, 0);
    trace_add(4, index, start, end);
    if (d->rec_present) surface_presented(d, index, end);

    d->rec_pixels = d->rec_upload_pixels = d->rec_blit_pixels = 0;
    d->rec_draws = 0;
    d->rec_early_uploads = d->rec_probe_batches = d->rec_valid_probe_batches = 0;
    enc_end(CAT_SUBMIT, t0);
}

EXPORT int64_t pm_completed(int64_t dev) {
    device *d = (device *)(intptr_t)dev;
    pthread_mutex_lock(&d->queue_lock);
    retire(d);
    int64_t completed = d->completed;
    pthread_mutex_unlock(&d->queue_lock);
    return completed;
}

EXPORT int32_t pm_wait(int64_t dev, int64_t index, int64_t timeout_ns) {
    device *d = as(dev, K_DEVICE, "pm_wait");
    if (!d) return 0;
    pthread_mutex_lock(&d->queue_lock);
    retire(d);
    int done = d->completed >= index, submitted = index <= d->submitted;
    int64_t end = 0;
    for (int i = 0; i < d->inflight_count && !end; i++) {
        int at = (d->inflight_head + i) % 64;
        if (d->inflight[at].index >= index) end = d->inflight[at].end_ns;
    }
    pthread_mutex_unlock(&d->queue_lock);
    if (done || !submitted) return done;     /* a submit never made cannot complete */
    int64_t now = now_ns();
    int64_t deadline = timeout_ns > 4000000000000000000LL - now ? INT64_MAX : now + timeout_ns;
    sleep_until(end < deadline ? end : deadline);
    return pm_completed(dev) >= index;
}

EXPORT int32_t pm_wait_idle(int64_t dev) {
    device *d = as(dev, K_DEVICE, "pm_wait_idle");
    if (!d) return 0;
    pthread_mutex_lock(&d->queue_lock);
    int64_t end = d->gpu_end_ns;
    pthread_mutex_unlock(&d->queue_lock);
    sleep_until(end);
    pthread_mutex_lock(&d->queue_lock);
    retire(d);
    int idle = d->inflight_count == 0;
    pthread_mutex_unlock(&d->queue_lock);
    return idle;
}

/* ---- frame trace: one global ring of 40-byte records ---- */

#define TRACE_CAP (1 << 18)
typedef struct { int64_t t, a, b, c; int32_t type, pad; } trace_rec;
static trace_rec *trace_ring;
static int64_t trace_written;
static pthread_mutex_t trace_lock = PTHREAD_MUTEX_INITIALIZER;

EXPORT void pm_trace_enable(void) {
    pthread_mutex_lock(&trace_lock);
    if (!trace_ring) trace_ring = calloc(TRACE_CAP, sizeof(trace_rec));
    pthread_mutex_unlock(&trace_lock);
}

void trace_add(int type, int64_t a, int64_t b, int64_t c) {
    if (!trace_ring) return;
    pthread_mutex_lock(&trace_lock);
    trace_ring[trace_written++ % TRACE_CAP] = (trace_rec){ now_ns(), a, b, c, type, 0 };
    pthread_mutex_unlock(&trace_lock);
}

EXPORT void pm_trace_mark(int32_t type, int64_t a, int64_t b, int64_t c) {
    trace_add(type, a, b, c);
}

/* Copies the newest records, oldest first; returns how many. */
EXPORT int32_t pm_trace_read(int64_t buf, int32_t max) {
    if (!trace_ring || max <= 0) return 0;
    pthread_mutex_lock(&trace_lock);
    int64_t n = trace_written < TRACE_CAP ? trace_written : TRACE_CAP;
    if (n > max) n = max;
    trace_rec *out = (trace_rec *)(intptr_t)buf;
    for (int64_t i = 0; i < n; i++) out[i] = trace_ring[(trace_written - n + i) % TRACE_CAP];
    pthread_mutex_unlock(&trace_lock);
    return (int32_t)n;
}

/* ---- encode profile: time spent in native calls by category, and a few counts ---- */

static int enc_on;
static int64_t enc_slots[16];

EXPORT void pm_enc_enable(void) {
    enc_on = 1;
}

EXPORT void pm_enc_take(int64_t out) {
    int64_t *o = (int64_t *)(intptr_t)out;
    for (int i = 0; i < 16; i++) o[i] = take(&enc_slots[i]);
}

int64_t enc_begin(void) {
    return enc_on ? now_ns() : 0;
}

void enc_end(int category, int64_t start) {
    if (!start) return;
    enc_slots[category] += now_ns() - start;
    enc_slots[14]++;
}

void enc_count(int slot, int64_t n) {
    if (enc_on) enc_slots[slot] += n;
}
