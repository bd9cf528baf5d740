/* Stand-in for Pure Metal's native Metal bridge (libpuremetal), for building and running Pure Metal here: formats, buffers, textures, copies, clears. */
#include "pm.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

/* ---- formats: codes are the indices of MetalConst.FORMAT_NAMES ---- */

enum { UN, SN, UI, SI, FL, RGB10A2, RGB10A2UI, RG11B10, D32, D32S8, D24S8, D16, S8 };
typedef struct { uint8_t size, channels, kind, bits; } fmt;
static const fmt FORMATS[56] = {
    {1,1,UN,8}, {1,1,SN,8}, {2,2,UN,8}, {2,2,SN,8}, {3,3,UN,8}, {3,3,SN,8}, {4,4,UN,8}, {4,4,SN,8},
    {2,1,UN,16}, {2,1,SN,16}, {4,2,UN,16}, {4,2,SN,16}, {6,3,UN,16}, {6,3,SN,16}, {8,4,UN,16}, {8,4,SN,16},
    {1,1,UI,8}, {1,1,SI,8}, {2,2,UI,8}, {2,2,SI,8}, {3,3,UI,8}, {3,3,SI,8}, {4,4,UI,8}, {4,4,SI,8},
    {2,1,UI,16}, {2,1,SI,16}, {4,2,UI,16}, {4,2,SI,16}, {6,3,UI,16}, {6,3,SI,16}, {8,4,UI,16}, {8,4,SI,16},
    {4,1,UI,32}, {4,1,SI,32}, {8,2,UI,32}, {8,2,SI,32}, {12,3,UI,32}, {12,3,SI,32}, {16,4,UI,32}, {16,4,SI,32},
    {2,1,FL,16}, {4,2,FL,16}, {6,3,FL,16}, {8,4,FL,16}, {4,1,FL,32}, {8,2,FL,32}, {12,3,FL,32}, {16,4,FL,32},
    {4,4,RGB10A2,0}, {4,4,RGB10A2UI,0}, {4,3,RG11B10,0},
    {4,1,D32,0}, {8,1,D32S8,0}, {4,1,D24S8,0}, {2,1,D16,0}, {1,1,S8,0},
};

int format_known(int f) { return f >= 0 && f < 56; }
int format_size(int f) { return format_known(f) ? FORMATS[f].size : 0; }
int is_depth_format(int f) { return format_known(f) && FORMATS[f].kind >= D32; }

EXPORT int32_t pm_format_count(void) {
    return 56;
}

/* As on Apple silicon: no three-channel pixel formats and no 24-bit depth. */
EXPORT int32_t pm_pixel_format_supported(int32_t f) {
    if (!format_known(f)) return 0;
    return FORMATS[f].kind == D24S8 ? 0 : FORMATS[f].channels != 3 || FORMATS[f].kind == RG11B10;
}

static uint16_t float_to_half(float f) {
    uint32_t x;
    memcpy(&x, &f, 4);
    uint32_t sign = (x >> 16) & 0x8000, mant = x & 0x7fffff;
    int exp = (int)((x >> 23) & 0xff);
    if (exp == 0xff) return (uint16_t)(sign | 0x7c00 | (mant ? 0x200 : 0));
    exp += 15 - 127;
    if (exp >= 31) return (uint16_t)(sign | 0x7c00);
    if (exp <= 0) {
        if (exp < -10) return (uint16_t)sign;
        mant |= 0x800000;
        int shift = 14 - exp;
        return (uint16_t)(sign | ((mant + (1u << (shift - 1))) >> shift));
    }
    return (uint16_t)((sign | ((uint32_t)exp << 10) | (mant >> 13)) + ((mant >> 12) & 1));
}

static float half_to_float(uint16_t h) {
    int exp = (h >> 10) & 31, mant = h & 1023;
    float v = exp == 0 ? ldexpf((float)mant, -24)
            : exp == 31 ? (mant ? NAN : INFINITY)
            : ldexpf((float)(mant + 1024), exp - 25);
    return h & 0x8000 ? -v : v;
}

static float clampf(float v, float lo, float hi) {
    return v != v ? lo : v < lo ? lo : v > hi ? hi : v;
}

static void put_channel(uint8_t *p, int kind, int bits, float v) {
    double umax = ldexp(1.0, bits) - 1, smax = ldexp(1.0, bits - 1) - 1;
    uint32_t u = 0;
    switch (kind) {
    case UN: u = (uint32_t)lrint(clampf(v, 0, 1) * umax); break;
    case SN: u = (uint32_t)(int32_t)lrint(clampf(v, -1, 1) * smax); break;
    case UI: u = (uint32_t)llrint(fmin(fmax(v != v ? 0 : v, 0), umax)); break;
    case SI: u = (uint32_t)(int32_t)llrint(fmin(fmax(v != v ? 0 : v, -smax - 1), smax)); break;
    case FL: if (bits == 16) u = float_to_half(v); else memcpy(&u, &v, 4); break;
    }
    memcpy(p, &u, (size_t)bits / 8);   /* little-endian: the low bytes */
}

static float get_channel(const uint8_t *p, int kind, int bits) {
    uint32_t u = 0;
    memcpy(&u, p, (size_t)bits / 8);
    int32_t s = bits == 32 ? (int32_t)u : (int32_t)(u << (32 - bits)) >> (32 - bits);
    float f;
    switch (kind) {
    case UN: return (float)(u / (ldexp(1.0, bits) - 1));
    case SN: return fmaxf((float)(s / (ldexp(1.0, bits - 1) - 1)), -1.0f);
    case UI: return (float)u;
    case SI: return (float)s;
    default:
        if (bits == 16) return half_to_float((uint16_t)u);
        memcpy(&f, &u, 4);
        return f;
    }
}

void encode_texel(int format, const float rgba[4], double depth, uint8_t *out) {
    const fmt *f = &FORMATS[format];
    float d = clampf((float)depth, 0, 1);
    uint32_t u;
    switch (f->kind) {
    case RGB10A2: case RGB10A2UI: {
        int unorm = f->kind == RGB10A2;
        uint32_t c[4];
        for (int i = 0; i < 4; i++) {
            float max = i < 3 ? 1023.0f : 3.0f;
            c[i] = (uint32_t)lrintf(unorm ? clampf(rgba[i], 0, 1) * max : clampf(rgba[i], 0, max));
        }
        u = c[0] | c[1] << 10 | c[2] << 20 | c[3] << 30;
        memcpy(out, &u, 4);
        return;
    }
    case RG11B10: {   /* small unsigned floats: the half-float bits without sign and low mantissa */
        uint32_t r = float_to_half(fmaxf(rgba[0], 0)), g = float_to_half(fmaxf(rgba[1], 0)), b = float_to_half(fmaxf(rgba[2], 0));
        u = (r >> 4 & 0x7ff) | (g >> 4 & 0x7ff) << 11 | (b >> 5 & 0x3ff) << 22;
        memcpy(out, &u, 4);
        return;
    }
    case D32: memcpy(out, &d, 4); return;
    case D32S8: memcpy(out, &d, 4); memset(out + 4, 0, 4); return;
    case D24S8: u = (uint32_t)lrint(d * 16777215.0); memcpy(out, &u, 4); return;
    case D16: put_channel(out, UN, 16, d); return;
    case S8: out[0] = 0; return;
    }
    for (int i = 0; i < f->channels; i++) put_channel(out + i * f->bits / 8, f->kind, f->bits, rgba[i]);
}

void decode_texel(int format, const uint8_t *in, float rgba[4]) {
    const fmt *f = &FORMATS[format];
    uint32_t u;
    rgba[0] = rgba[1] = rgba[2] = 0;
    rgba[3] = 1;
    switch (f->kind) {
    case RGB10A2: case RGB10A2UI:
        memcpy(&u, in, 4);
        for (int i = 0; i < 4; i++) {
            uint32_t c = i < 3 ? (u >> (10 * i)) & 1023 : u >> 30;
            rgba[i] = f->kind == RGB10A2 ? (float)c / (i < 3 ? 1023.0f : 3.0f) : (float)c;
        }
        return;
    case RG11B10:
        memcpy(&u, in, 4);
        rgba[0] = half_to_float((uint16_t)((u & 0x7ff) << 4));
        rgba[1] = half_to_float((uint16_t)(((u >> 11) & 0x7ff) << 4));
        rgba[2] = half_to_float((uint16_t)(((u >> 22) & 0x3ff) << 5));
        return;
    case D32: case D32S8: memcpy(&rgba[0], in, 4); return;
    case D24S8: memcpy(&u, in, 4); rgba[0] = (float)((u & 0xffffff) / 16777215.0); return;
    case D16: rgba[0] = get_channel(in, UN, 16); return;
    case S8: rgba[0] = in[0]; return;
    }
    for (int i = 0; i < f->channels; i++) rgba[i] = get_channel(in + i * f->bits / 8, f->kind, f->bits);
}

/* ---- buffers ---- */

EXPORT int64_t pm_buffer_create(int64_t dev, int64_t length) {
    device *d = as(dev, K_DEVICE, "pm_buffer_create");
    if (!d) return 0;
    if (length < 0 || length > pm_device_max_buffer_length(dev)) {
        fail(d, "pm_buffer_create: %lld bytes is more than a buffer can hold", (long long)length);
        return 0;
    }
    uint8_t *mem = calloc(1, length > 0 ? (size_t)length : 1);
    buffer *b = mem ? new_obj(sizeof(buffer), K_BUFFER, d, (size_t)length) : NULL;
    if (!b) {
        free(mem);
        fail(d, "out of memory for a %lld-byte buffer", (long long)length);
        return 0;
    }
    b->length = length;
    b->mem = mem;
    return (int64_t)(intptr_t)b;
}

EXPORT int64_t pm_buffer_contents(int64_t buf) {
    return (int64_t)(intptr_t)((buffer *)(intptr_t)buf)->mem;
}

/* A texel-buffer view of a buffer range. */
EXPORT int64_t pm_buffer_texture(int64_t buf, int64_t offset, int64_t length, int32_t format, int32_t texel) {
    buffer *b = as(buf, K_BUFFER, "pm_buffer_texture");
    if (!b) return 0;
    if (!format_known(format) || texel != format_size(format) || offset < 0 || length < 0
        || offset > b->length || length > b->length - offset) {
        fail(b->o.dev, "pm_buffer_texture: bad range %lld+%lld of %lld or format %d/%d",
             (long long)offset, (long long)length, (long long)b->length, format, texel);
        return 0;
    }
    buftex *v = new_obj(sizeof(buftex), K_BUFTEX, b->o.dev, 0);
    if (!v) return 0;
    retain(&b->o);
    v->buf = b;
    v->offset = offset;
    v->length = length;
    v->format = format;
    v->texel = texel;
    return (int64_t)(intptr_t)v;
}

/* ---- textures: one allocation, mip levels in order, each holding its layers ---- */

int mip_width(const texture *t, int mip) { return t->width >> mip > 0 ? t->width >> mip : 1; }
int mip_height(const texture *t, int mip) { return t->height >> mip > 0 ? t->height >> mip : 1; }

static size_t level_bytes(const texture *t, int mip) {
    return (size_t)mip_width(t, mip) * mip_height(t, mip) * format_size(t->format);
}

static size_t level_offset(const texture *t, int mip) {
    size_t off = 0;
    for (int m = 0; m < mip; m++) off += level_bytes(t, m) * t->layers;
    return off;
}

uint8_t *texel_at(const texture *t, int mip, int layer, int x, int y) {
    return t->mem + level_offset(t, mip) + level_bytes(t, mip) * layer
           + ((size_t)y * mip_width(t, mip) + x) * format_size(t->format);
}

EXPORT int64_t pm_texture_create(int64_t dev, int32_t format, int32_t width, int32_t height,
                                 int32_t layers, int32_t mips, int32_t usage) {
    device *d = as(dev, K_DEVICE, "pm_texture_create");
    if (!d) return 0;
    int max_mips = 1;
    while ((width | height) >> max_mips) max_mips++;
    if (!pm_pixel_format_supported(format) || width < 1 || height < 1 || width > 16384 || height > 16384
        || layers < 1 || mips < 1 || mips > max_mips || ((usage & 0x10) && layers % 6 != 0)) {
        fail(d, "pm_texture_create: format %d %dx%d layers %d mips %d usage %#x is not possible",
             format, width, height, layers, mips, usage);
        return 0;
    }
    texture shape = { .format = format, .width = width, .height = height, .layers = layers };
    size_t bytes = level_offset(&shape, mips);
    uint8_t *mem = calloc(1, bytes);
    texture *t = mem ? new_obj(sizeof(texture), K_TEXTURE, d, bytes) : NULL;
    if (!t) {
        free(mem);
        fail(d, "out of memory for a %dx%d texture", width, height);
        return 0;
    }
    t->format = format;
    t->width = width;
    t->height = height;
    t->layers = layers;
    t->mips = mips;
    t->usage = usage;
    t->mem = mem;
    return (int64_t)(intptr_t)t;
}

EXPORT int64_t pm_texture_view(int64_t tex, int32_t base_mip, int32_t mip_count, int32_t cube) {
    texture *t = as(tex, K_TEXTURE, "pm_texture_view");
    if (!t) return 0;
    if (base_mip < 0 || mip_count < 1 || base_mip + mip_count > t->mips || (cube && t->layers % 6 != 0)) {
        fail(t->o.dev, "pm_texture_view: mips %d+%d of %d (cube %d, layers %d)", base_mip, mip_count, t->mips, cube, t->layers);
        return 0;
    }
    view *v = new_obj(sizeof(view), K_VIEW, t->o.dev, 0);
    if (!v) return 0;
    retain(&t->o);
    v->tex = t;
    v->base_mip = base_mip;
    v->mip_count = mip_count;
    v->cube = cube;
    return (int64_t)(intptr_t)v;
}

void fill_level(texture *t, int mip, int layer, const float rgba[4], double depth) {
    uint8_t texel[16];
    int size = format_size(t->format);
    encode_texel(t->format, rgba, depth, texel);
    uint8_t *p = texel_at(t, mip, layer, 0, 0);
    size_t n = (size_t)mip_width(t, mip) * mip_height(t, mip);
    for (size_t i = 0; i < n; i++) memcpy(p + i * size, texel, (size_t)size);
}

/* ---- transfers (outside render passes) ---- */

static device *transfer(int64_t dev, const char *what, int closing) {
    device *d = as(dev, K_DEVICE, what);
    if (!d) return NULL;
    if (d->pass.open) {
        fail(d, "%s inside a render pass", what);
        return NULL;
    }
    use_encoder(d, ENC_BLIT, closing);
    return d;
}

static int range_ok(device *d, const buffer *b, int64_t offset, int64_t length, const char *what) {
    if (b && offset >= 0 && length >= 0 && offset <= b->length && length <= b->length - offset) return 1;
    fail(d, "%s: range %lld+%lld outside the buffer", what, (long long)offset, (long long)length);
    return 0;
}

static int region_ok(device *d, const texture *t, int mip, int layer, int x, int y, int w, int h, const char *what) {
    if (t && mip >= 0 && mip < t->mips && layer >= 0 && layer < t->layers && x >= 0 && y >= 0 && w >= 0 && h >= 0
        && x + w <= mip_width(t, mip) && y + h <= mip_height(t, mip)) return 1;
    fail(d, "%s: region %d,%d %dx%d mip %d layer %d outside the texture", what, x, y, w, h, mip, layer);
    return 0;
}

static void copy_buffer(int64_t dev, int64_t src, int64_t src_off, int64_t dst, int64_t dst_off, int64_t len, int early) {
    int64_t t0 = enc_begin();
    const char *what = early ? "pm_copy_buffer_early" : "pm_copy_buffer";
    device *d = early ? as(dev, K_DEVICE, what) : transfer(dev, what, 0);
    buffer *s = as(src, K_BUFFER, what), *t = as(dst, K_BUFFER, what);
    if (d && range_ok(d, s, src_off, len, what) && range_ok(d, t, dst_off, len, what)) {
        memmove(t->mem + dst_off, s->mem + src_off, (size_t)len);
        if (early) {
            /* a separate upload command buffer, committed ahead of this submit's own */
            if (!d->rec_early_uploads++) {
                d->stat[0]++;
                d->stat[29 + ENC_UPLOAD]++;
                enc_count(11, 1);
            }
            d->stat[6]++;
            d->rec_upload_pixels += len / 4.0;
        } else {
            d->rec_pixels += len / 4.0;
            d->rec_blit_pixels += len / 4.0;
        }
    }
    enc_end(CAT_COPY, t0);
}

EXPORT void pm_copy_buffer(int64_t dev, int64_t src, int64_t so, int64_t dst, int64_t dof, int64_t len) {
    copy_buffer(dev, src, so, dst, dof, len, 0);
}

EXPORT void pm_copy_buffer_early(int64_t dev, int64_t src, int64_t so, int64_t dst, int64_t dof, int64_t len) {
    copy_buffer(dev, src, so, dst, dof, len, 1);
}

EXPORT void pm_copy_buffer_to_texture(int64_t dev, int64_t buf, int64_t offset, int32_t bytes_per_row, int32_t rows,
                                      int64_t tex, int32_t mip, int32_t layer, int32_t x, int32_t y, int32_t w, int32_t h) {
    int64_t t0 = enc_begin();
    device *d = transfer(dev, "pm_copy_buffer_to_texture", 1);
    buffer *b = as(buf, K_BUFFER, "pm_copy_buffer_to_texture");
    texture *t = as(tex, K_TEXTURE, "pm_copy_buffer_to_texture");
    if (d && b && t && region_ok(d, t, mip, layer, x, y, w, h, "pm_copy_buffer_to_texture")) {
        size_t row = (size_t)w * format_size(t->format);
        if (h > 0 && (bytes_per_row < (int64_t)row || rows < h)) {
            fail(d, "pm_copy_buffer_to_texture: %d bytes per row, %d rows for %dx%d", bytes_per_row, rows, w, h);
        } else if (h == 0 || range_ok(d, b, offset, (int64_t)(h - 1) * bytes_per_row + (int64_t)row, "pm_copy_buffer_to_texture")) {
            for (int r = 0; r < h; r++) memcpy(texel_at(t, mip, layer, x, y + r), b->mem + offset + (int64_t)r * bytes_per_row, row);
            d->rec_pixels += (double)w * h;
            d->rec_blit_pixels += (double)w * h;
        }
    }
    enc_end(CAT_COPY, t0);
}

EXPORT void pm_copy_texture_to_buffer(int64_t dev, int64_t tex, int32_t mip, int32_t layer, int32_t x, int32_t y,
                                      int32_t w, int32_t h, int64_t buf, int64_t offset, int32_t bytes_per_row) {
    int64_t t0 = enc_begin();
    device *d = transfer(dev, "pm_copy_texture_to_buffer", 2);
    buffer *b = as(buf, K_BUFFER, "pm_copy_texture_to_buffer");
    texture *t = as(tex, K_TEXTURE, "pm_copy_texture_to_buffer");
    if (d && b && t && region_ok(d, t, mip, layer, x, y, w, h, "pm_copy_texture_to_buffer")) {
        size_t row = (size_t)w * format_size(t->format);
        if (h > 0 && bytes_per_row < (int64_t)row) {
            fail(d, "pm_copy_texture_to_buffer: %d bytes per row for %d texels", bytes_per_row, w);
        } else if (h == 0 || range_ok(d, b, offset, (int64_t)(h - 1) * bytes_per_row + (int64_t)row, "pm_copy_texture_to_buffer")) {
            for (int r = 0; r < h; r++) memcpy(b->mem + offset + (int64_t)r * bytes_per_row, texel_at(t, mip, layer, x, y + r), row);
            d->rec_pixels += (double)w * h;
            d->rec_blit_pixels += (double)w * h;
        }
    }
    enc_end(CAT_COPY, t0);
}

EXPORT void pm_copy_texture_to_texture(int64_t dev, int64_t src, int64_t dst, int32_t mip, int32_t sx, int32_t sy,
                                       int32_t dx, int32_t dy, int32_t w, int32_t h) {
    int64_t t0 = enc_begin();
    device *d = transfer(dev, "pm_copy_texture_to_texture", 3);
    texture *s = as(src, K_TEXTURE, "pm_copy_texture_to_texture"), *t = as(dst, K_TEXTURE, "pm_copy_texture_to_texture");
    if (d && s && t && region_ok(d, s, mip, 0, sx, sy, w, h, "pm_copy_texture_to_texture (source)")
        && region_ok(d, t, mip, 0, dx, dy, w, h, "pm_copy_texture_to_texture (destination)")) {
        if (format_size(s->format) != format_size(t->format)) {
            fail(d, "pm_copy_texture_to_texture: formats %d and %d differ in size", s->format, t->format);
        } else {
            for (int r = 0; r < h; r++)
                memmove(texel_at(t, mip, 0, dx, dy + r), texel_at(s, mip, 0, sx, sy + r), (size_t)w * format_size(s->format));
            d->rec_pixels += (double)w * h;
            d->rec_blit_pixels += (double)w * h;
        }
    }
    enc_end(CAT_COPY, t0);
}

/* Clears every level and layer: colour textures to rgba, depth textures to depth. */
EXPORT void pm_clear_texture(int64_t dev, int64_t tex, float r, float g, float b, float a, double depth) {
    int64_t t0 = enc_begin();
    device *d = as(dev, K_DEVICE, "pm_clear_texture");
    texture *t = as(tex, K_TEXTURE, "pm_clear_texture");
    if (d && t && d->pass.open) fail(d, "pm_clear_texture inside a render pass");
    else if (d && t) {
        float rgba[4] = { r, g, b, a };
        use_encoder(d, ENC_CLEAR, -1);
        for (int m = 0; m < t->mips; m++)
            for (int l = 0; l < t->layers; l++) {
                fill_level(t, m, l, rgba, depth);
                d->rec_pixels += (double)mip_width(t, m) * mip_height(t, m);
            }
    }
    enc_end(CAT_COPY, t0);
}

/* ---- resampling between texture levels (blits and upscales) ---- */

/* Bilinear samples of level mip, layer 0, at the pixel centres of a dw x dh grid spread over it,
 * shifted by (jx, jy) source texels. Returns dw*dh RGBA floats; the caller frees them. */
float *sample_level(const texture *t, int mip, int dw, int dh, float jx, float jy) {
    int sw = mip_width(t, mip), sh = mip_height(t, mip);
    float *src = malloc(sizeof(float) * 4 * (size_t)sw * sh), *out = malloc(sizeof(float) * 4 * (size_t)dw * dh);
    if (!src || !out) {
        free(src);
        free(out);
        return NULL;
    }
    for (int y = 0; y < sh; y++)
        for (int x = 0; x < sw; x++) decode_texel(t->format, texel_at(t, mip, 0, x, y), src + 4 * ((size_t)y * sw + x));
    for (int y = 0; y < dh; y++) {
        float fy = clampf((y + 0.5f) * sh / dh - 0.5f - jy, 0, (float)(sh - 1));
        int y0 = (int)fy, y1 = y0 + 1 < sh ? y0 + 1 : y0;
        float wy = fy - y0;
        for (int x = 0; x < dw; x++) {
            float fx = clampf((x + 0.5f) * sw / dw - 0.5f - jx, 0, (float)(sw - 1));
            int x0 = (int)fx, x1 = x0 + 1 < sw ? x0 + 1 : x0;
            float wx = fx - x0;
            const float *a = src + 4 * ((size_t)y0 * sw + x0), *b = src + 4 * ((size_t)y0 * sw + x1);
            const float *c = src + 4 * ((size_t)y1 * sw + x0), *e = src + 4 * ((size_t)y1 * sw + x1);
            float *o = out + 4 * ((size_t)y * dw + x);
            for (int i = 0; i < 4; i++)
                o[i] = (a[i] * (1 - wx) + b[i] * wx) * (1 - wy) + (c[i] * (1 - wx) + e[i] * wx) * wy;
        }
    }
    free(src);
    return out;
}

/* Writes RGBA floats over the whole of level mip, layer 0. */
void store_level(texture *t, int mip, const float *rgba) {
    int w = mip_width(t, mip), h = mip_height(t, mip);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) encode_texel(t->format, rgba + 4 * ((size_t)y * w + x), 0, texel_at(t, mip, 0, x, y));
}

/* Copies level smip of s onto level dmip of t, resampling bilinearly when the sizes differ. */
int blit_level(const texture *s, int smip, texture *t, int dmip) {
    int w = mip_width(t, dmip), h = mip_height(t, dmip);
    if (s->format == t->format && mip_width(s, smip) == w && mip_height(s, smip) == h) {
        memcpy(texel_at(t, dmip, 0, 0, 0), texel_at(s, smip, 0, 0, 0), level_bytes(t, dmip));
        return 1;
    }
    float *rgba = sample_level(s, smip, w, h, 0, 0);
    if (!rgba) return 0;
    store_level(t, dmip, rgba);
    free(rgba);
    return 1;
}
