/* Stand-in for Pure Metal's native Metal bridge (libpuremetal), for building and running Pure Metal here: render passes, bindings, draws, occlusion probe. */
/*
 * Draws are checked (open pass, pipeline, attachment formats) and counted, not rasterised. A
 * render encoder stays open after pm_pass_end; a following pass on the same attachments that
 * loads them all joins it (a merged pass), while any transfer, clear, present or submit closes it.
 */
#include "pm.h"

#include <stdio.h>
#include <string.h>

void pass_release(device *d) {
    pass *p = &d->pass;
    for (int i = 0; i < 8; i++)
        if (p->colors[i]) release(&p->colors[i]->o);
    if (p->depth) release(&p->depth->o);
    if (p->pipe) release(&p->pipe->o);
    memset(p, 0, sizeof *p);
}

/* Closes a render encoder left open by an ended pass; closing >= 0 names the transfer kind that
 * forced it (buf, buf2tex, tex2buf, tex2tex, present). */
void close_render_encoder(device *d, int closing) {
    if (d->encoder != ENC_RENDER || d->pass.open) return;
    if (closing >= 0) {
        d->stat[3]++;
        d->stat[7 + closing]++;
    }
    pass_release(d);
    d->encoder = ENC_NONE;
}

/* Opens an encoder of the given kind; consecutive transfers share one blit encoder. */
void use_encoder(device *d, int kind, int closing) {
    close_render_encoder(d, closing);
    if (kind == ENC_BLIT && d->encoder == ENC_BLIT) return;
    d->encoder = kind;
    d->stat[0]++;
    d->stat[29 + kind]++;
    if (kind == ENC_BLIT) d->stat[2]++;
    enc_count(11, 1);
}

static void trace_pass(device *d, const char *label, int merged) {
    char key[200];
    int n = snprintf(key, sizeof key, "%s%s", label ? label : "(unlabelled)", merged ? " merged" : "");
    for (int i = 0; i < 9 && n < (int)sizeof key; i++) {
        view *v = i < 8 ? d->pass.colors[i] : d->pass.depth;
        if (!v) continue;
        texture *t = v->tex;
        double mb = (double)mip_width(t, v->base_mip) * mip_height(t, v->base_mip) * format_size(t->format) / 1e6;
        int load = i < 8 ? d->pass.loads[i] : d->pass.depth_load == 1;
        n += snprintf(key + n, sizeof key - (size_t)n, " %s%d:%d %dx%d %.1fMB load=%s store=%s",
                      i < 8 ? "c" : "d", i < 8 ? i : 0, t->format, mip_width(t, v->base_mip), mip_height(t, v->base_mip),
                      mb, merged ? "None" : load ? "Clear" : "Load", merged ? "None" : "Store");
    }
    for (int i = 0; i < d->pass_trace_count; i++)
        if (!strcmp(d->pass_trace[i].key, key)) {
            d->pass_trace[i].count++;
            return;
        }
    if (d->pass_trace_count < 64) {
        snprintf(d->pass_trace[d->pass_trace_count].key, sizeof key, "%s", key);
        d->pass_trace[d->pass_trace_count++].count = 1;
    }
}

EXPORT int32_t pm_pass_begin(int64_t dev, int32_t color_count, int64_t color_views, int64_t color_loads,
                             int64_t clear_colors, int64_t depth_view, int32_t depth_load, double clear_depth,
                             int32_t width, int32_t height, int32_t ax, int32_t ay, int32_t aw, int32_t ah,
                             int64_t label) {
    int64_t t0 = enc_begin();
    device *d = as(dev, K_DEVICE, "pm_pass_begin");
    if (!d) return 0;
    if (d->pass.open || color_count < 0 || color_count > 8 || width < 1 || height < 1) {
        fail(d, "pm_pass_begin: %s", d->pass.open ? "a pass is already open" : "bad attachment count or size");
        return 0;
    }
    pass p = { .open = 1, .color_count = color_count, .width = width, .height = height, .depth_load = depth_load };
    const int64_t *views = (const int64_t *)(intptr_t)color_views;
    const int32_t *loads = (const int32_t *)(intptr_t)color_loads;
    const float *clears = (const float *)(intptr_t)clear_colors;
    int clearing = depth_view && depth_load == 1, ok = 1;
    for (int i = 0; i < color_count; i++) {
        p.loads[i] = loads[i];
        if (loads[i] == -1) continue;
        p.colors[i] = as(views[i], K_VIEW, "pm_pass_begin colour attachment");
        ok &= p.colors[i] && !is_depth_format(p.colors[i]->tex->format);
        clearing |= loads[i] == 1;
    }
    if (depth_view) {
        p.depth = as(depth_view, K_VIEW, "pm_pass_begin depth attachment");
        ok &= p.depth && is_depth_format(p.depth->tex->format);
    }
    if (!ok) {
        fail(d, "pm_pass_begin: an attachment is missing or of the wrong kind");
        return 0;
    }
    for (int i = 0; i < 8; i++)
        if (p.colors[i]) retain(&p.colors[i]->o);
    if (p.depth) retain(&p.depth->o);

    /* join the render encoder still open from the previous pass if this one only loads the same attachments */
    int merged = d->encoder == ENC_RENDER && !clearing && d->pass.color_count == color_count;
    for (int i = 0; i < 9 && merged; i++) {
        view *a = i < 8 ? d->pass.colors[i] : d->pass.depth, *b = i < 8 ? p.colors[i] : p.depth;
        merged = (!a && !b) || (a && b && a->tex == b->tex && a->base_mip == b->base_mip);
    }
    if (merged) {
        d->stat[1]++;
        pass_release(d);
    } else {
        use_encoder(d, ENC_RENDER, -1);
        pass_release(d);
    }

    /* clear loads clear the whole attachment (slice 0 of the view's first level) */
    double pixels = 0;
    for (int i = 0; i < 9; i++) {
        view *v = i < 8 ? p.colors[i] : p.depth;
        if (!v) continue;
        texture *t = v->tex;
        int64_t bytes = (int64_t)mip_width(t, v->base_mip) * mip_height(t, v->base_mip) * format_size(t->format);
        int clear = i < 8 ? p.loads[i] == 1 : depth_load == 1;
        if (clear) fill_level(t, v->base_mip, 0, i < 8 ? clears + 4 * i : (const float[4]){0}, clear_depth);
        if (!merged) {
            if (!clear) d->stat[4] += bytes;
            d->stat[5] += bytes;
        }
        pixels += 1;
    }
    int x0 = ax < 0 ? 0 : ax, y0 = ay < 0 ? 0 : ay;
    int x1 = ax + aw > width ? width : ax + aw, y1 = ay + ah > height ? height : ay + ah;
    p.area[0] = p.scissor[0] = x0;
    p.area[1] = p.scissor[1] = y0;
    p.area[2] = p.scissor[2] = x1 > x0 ? x1 - x0 : 0;
    p.area[3] = p.scissor[3] = y1 > y0 ? y1 - y0 : 0;
    d->rec_pixels += pixels * p.area[2] * p.area[3];
    d->pass = p;
    trace_pass(d, label ? (const char *)(intptr_t)label : NULL, merged);
    enc_end(CAT_PASS, t0);
    return 1;
}

EXPORT void pm_pass_end(int64_t dev) {
    int64_t t0 = enc_begin();
    device *d = as(dev, K_DEVICE, "pm_pass_end");
    if (d && !d->pass.open) fail(d, "pm_pass_end without an open pass");
    if (d && d->pass.groups) fail(d, "pm_pass_end with %d debug groups still pushed", d->pass.groups);
    if (d) d->pass.open = 0;
    enc_end(CAT_PASS, t0);
}

static device *in_pass(int64_t dev, const char *what) {
    device *d = as(dev, K_DEVICE, what);
    if (d && !d->pass.open) {
        fail(d, "%s outside a render pass", what);
        return NULL;
    }
    return d;
}

EXPORT void pm_push_debug_group(int64_t dev, int64_t label) {
    (void)label;
    device *d = in_pass(dev, "pm_push_debug_group");
    if (d) d->pass.groups++;
}

EXPORT void pm_pop_debug_group(int64_t dev) {
    device *d = in_pass(dev, "pm_pop_debug_group");
    if (d && d->pass.groups-- == 0) {
        d->pass.groups = 0;
        fail(d, "pm_pop_debug_group without a pushed group");
    }
}

EXPORT void pm_pass_set_pipeline(int64_t dev, int64_t pso, int64_t depth_state, int32_t cull, int32_t wireframe,
                                  float bias_constant, float bias_slope) {
    (void)cull; (void)wireframe; (void)bias_constant; (void)bias_slope;
    int64_t t0 = enc_begin();
    device *d = in_pass(dev, "pm_pass_set_pipeline");
    pipeline *p = as(pso, K_PIPELINE, "pm_pass_set_pipeline");
    if (d && p && (!depth_state || as(depth_state, K_DEPTH, "pm_pass_set_pipeline depth state"))) {
        retain(&p->o);
        if (d->pass.pipe) release(&d->pass.pipe->o);
        d->pass.pipe = p;
    }
    enc_end(CAT_BIND, t0);
}

EXPORT void pm_pass_set_scissor(int64_t dev, int32_t x, int32_t y, int32_t w, int32_t h) {
    device *d = in_pass(dev, "pm_pass_set_scissor");
    if (!d) return;
    if (x < 0 || y < 0 || w < 0 || h < 0 || x + w > d->pass.width || y + h > d->pass.height) {
        fail(d, "pm_pass_set_scissor: %d,%d %dx%d outside %dx%d", x, y, w, h, d->pass.width, d->pass.height);
        return;
    }
    int *s = d->pass.scissor;
    s[0] = x; s[1] = y; s[2] = w; s[3] = h;
}

EXPORT void pm_pass_set_vertex_buffer(int64_t dev, int32_t slot, int64_t buf, int64_t offset) {
    int64_t t0 = enc_begin();
    device *d = in_pass(dev, "pm_pass_set_vertex_buffer");
    buffer *b = as(buf, K_BUFFER, "pm_pass_set_vertex_buffer");
    if (d && b && (slot < 0 || slot > 14 || offset < 0 || offset > b->length))
        fail(d, "pm_pass_set_vertex_buffer: slot %d offset %lld", slot, (long long)offset);
    enc_count(9, 1);
    enc_end(CAT_BIND, t0);
}

EXPORT void pm_pass_set_index_buffer(int64_t dev, int64_t buf, int32_t is32) {
    int64_t t0 = enc_begin();
    device *d = in_pass(dev, "pm_pass_set_index_buffer");
    if (d && as(buf, K_BUFFER, "pm_pass_set_index_buffer")) {
        d->pass.has_index_buffer = 1;
        d->pass.index32 = is32;
    }
    enc_count(9, 1);
    enc_end(CAT_BIND, t0);
}

/* Binds count entries (kind 0 buffer, 1 texture, 2 sampler) to both stages. */
EXPORT void pm_pass_bind(int64_t dev, int32_t count, int64_t kinds, int64_t indices, int64_t objects, int64_t offsets) {
    int64_t t0 = enc_begin();
    device *d = in_pass(dev, "pm_pass_bind");
    const int32_t *k = (const int32_t *)(intptr_t)kinds, *idx = (const int32_t *)(intptr_t)indices;
    const int64_t *o = (const int64_t *)(intptr_t)objects, *off = (const int64_t *)(intptr_t)offsets;
    for (int i = 0; d && i < count; i++) {
        obj *ob = (obj *)(intptr_t)o[i];
        int ok;
        switch (k[i]) {
        case 0: ok = ob && ob->kind == K_BUFFER && idx[i] >= 0 && idx[i] < 15 && off[i] >= 0 && off[i] <= ((buffer *)ob)->length;
                enc_count(9, 1); break;
        case 1: ok = ob && (ob->kind == K_VIEW || ob->kind == K_BUFTEX) && idx[i] >= 0 && idx[i] < 31;
                enc_count(10, 1); break;
        case 2: ok = ob && ob->kind == K_SAMPLER && idx[i] >= 0 && idx[i] < 16; break;
        default: ok = 0;
        }
        if (!ok) fail(d, "pm_pass_bind: entry %d (kind %d, index %d) is not bindable", i, k[i], idx[i]);
    }
    enc_end(CAT_BIND, t0);
}

EXPORT void pm_pass_set_bytes(int64_t dev, int64_t data, int32_t length, int32_t index) {
    int64_t t0 = enc_begin();
    device *d = in_pass(dev, "pm_pass_set_bytes");
    if (d && (!data || length < 0 || length > 4096 || index < 0 || index > 15))
        fail(d, "pm_pass_set_bytes: %d bytes at index %d", length, index);
    enc_end(CAT_BIND, t0);
}

/* primitive classes: 0 triangles, 1 lines, 2 points */
static int prim_class(int prim) {
    return prim <= 1 ? 0 : prim <= 3 ? 1 : 2;
}

/* Whether a draw may run: an open pass, a pipeline built for its attachments, an index buffer if indexed. */
static device *draw_ok(int64_t dev, int prim, int indexed, const char *what) {
    device *d = in_pass(dev, what);
    if (!d) return NULL;
    pass *p = &d->pass;
    const char *why = NULL;
    if (!p->pipe) why = "no pipeline set";
    else if (prim < 0 || prim > 4 || prim_class(prim) != prim_class(p->pipe->primitive)) why = "primitive does not fit the pipeline";
    else if (indexed && !p->has_index_buffer) why = "no index buffer set";
    else if ((p->depth ? p->depth->tex->format : -1) != p->pipe->depth_format) why = "pipeline depth format differs from the attachment";
    for (int i = 0; i < 8 && !why; i++) {
        int pass_format = p->colors[i] ? p->colors[i]->tex->format : -1;
        int pipe_format = i < p->pipe->color_count ? p->pipe->color_formats[i] : -1;
        if (pass_format != pipe_format) why = "pipeline colour formats differ from the attachments";
    }
    if (why) {
        fail(d, "%s: %s (pipeline %s)", what, why, p->pipe && p->pipe->o.label ? p->pipe->o.label : "-");
        return NULL;
    }
    return d;
}

static void count_draws(device *d, int64_t n, int64_t t0) {
    d->rec_draws += n;
    enc_count(8, n);
    enc_end(CAT_DRAW, t0);
}

EXPORT void pm_pass_draw(int64_t dev, int32_t prim, int32_t vertex_count, int32_t instance_count,
                         int32_t first_vertex, int32_t first_instance) {
    (void)first_vertex; (void)first_instance;
    int64_t t0 = enc_begin();
    device *d = draw_ok(dev, prim, 0, "pm_pass_draw");
    if (d) count_draws(d, vertex_count > 0 && instance_count > 0, t0);
}

EXPORT void pm_pass_draw_indexed(int64_t dev, int32_t prim, int32_t index_count, int32_t instance_count,
                                 int32_t first_index, int32_t base_vertex, int32_t first_instance) {
    (void)first_index; (void)base_vertex; (void)first_instance;
    int64_t t0 = enc_begin();
    device *d = draw_ok(dev, prim, 1, "pm_pass_draw_indexed");
    if (d) count_draws(d, index_count > 0 && instance_count > 0, t0);
}

/* Multi-draws issue one native draw per record; the host's record layout is not read. */
EXPORT int32_t pm_pass_multi_draw_indexed(int64_t dev, int32_t prim, int64_t params, int32_t draw_count,
                                          int32_t instance_count, int32_t first_instance) {
    (void)params; (void)first_instance;
    int64_t t0 = enc_begin();
    device *d = draw_ok(dev, prim, 1, "pm_pass_multi_draw_indexed");
    if (!d || instance_count <= 0) return 0;
    count_draws(d, draw_count, t0);
    return draw_count;
}

EXPORT int32_t pm_pass_multi_draw(int64_t dev, int32_t prim, int64_t params, int32_t draw_count,
                                  int32_t instance_count, int32_t first_instance) {
    (void)params; (void)first_instance;
    int64_t t0 = enc_begin();
    device *d = draw_ok(dev, prim, 0, "pm_pass_multi_draw");
    if (!d || instance_count <= 0) return 0;
    count_draws(d, draw_count, t0);
    return draw_count;
}

/* Separate arrays: one draw per non-empty entry. */
EXPORT int32_t pm_pass_multi_draw_indexed_separate(int64_t dev, int32_t prim, int64_t first_index_offsets,
                                                   int64_t index_counts, int64_t base_vertices, int32_t draw_count) {
    (void)first_index_offsets; (void)base_vertices;
    int64_t t0 = enc_begin();
    device *d = draw_ok(dev, prim, 1, "pm_pass_multi_draw_indexed_separate");
    if (!d) return 0;
    const int32_t *counts = (const int32_t *)(intptr_t)index_counts;
    int issued = 0;
    for (int i = 0; i < draw_count; i++) issued += counts[i] > 0;
    count_draws(d, issued, t0);
    return issued;
}

EXPORT int32_t pm_pass_multi_draw_separate(int64_t dev, int32_t prim, int64_t first_vertices,
                                           int64_t vertex_counts, int32_t draw_count) {
    (void)first_vertices;
    int64_t t0 = enc_begin();
    device *d = draw_ok(dev, prim, 0, "pm_pass_multi_draw_separate");
    if (!d) return 0;
    const int32_t *counts = (const int32_t *)(intptr_t)vertex_counts;
    int issued = 0;
    for (int i = 0; i < draw_count; i++) issued += counts[i] > 0;
    count_draws(d, issued, t0);
    return issued;
}

/* Indirect draws: drawCount argument records of 20 (indexed) or 16 bytes in the buffer. */
static void draw_indirect(int64_t dev, int prim, int64_t buf, int64_t offset, int draw_count, int indexed, const char *what) {
    int64_t t0 = enc_begin();
    device *d = draw_ok(dev, prim, indexed, what);
    buffer *b = as(buf, K_BUFFER, what);
    if (!d || !b) return;
    int64_t bytes = (int64_t)draw_count * (indexed ? 20 : 16);
    if (offset < 0 || draw_count < 0 || offset > b->length || bytes > b->length - offset) {
        fail(d, "%s: %d records at %lld outside the buffer", what, draw_count, (long long)offset);
        return;
    }
    count_draws(d, draw_count, t0);
}

EXPORT void pm_pass_draw_indexed_indirect(int64_t dev, int32_t prim, int64_t buf, int64_t offset, int32_t draw_count) {
    draw_indirect(dev, prim, buf, offset, draw_count, 1, "pm_pass_draw_indexed_indirect");
}

EXPORT void pm_pass_draw_indirect(int64_t dev, int32_t prim, int64_t buf, int64_t offset, int32_t draw_count) {
    draw_indirect(dev, prim, buf, offset, draw_count, 0, "pm_pass_draw_indirect");
}

/* Occlusion probe: a query rectangle is hidden when every depth texel under it is nearer than
 * the query's nearest depth. Records: int x0, y0, x1, y1, float nearest, int pad. */
EXPORT int32_t pm_pass_probe_queries(int64_t dev, int64_t queries, int32_t count, int32_t reverse_z) {
    device *d = in_pass(dev, "pm_pass_probe_queries");
    if (!d || !d->probe) return 0;
    const uint8_t *q = (const uint8_t *)(intptr_t)queries;
    view *v = d->pass.depth;
    int valid = 0;
    double texels = 0;
    for (int i = 0; i < count; i++, q += 24) {
        int32_t r[4];
        float nearest, depth[4];
        memcpy(r, q, 16);
        memcpy(&nearest, q + 16, 4);
        int w = v ? mip_width(v->tex, v->base_mip) : 0, h = v ? mip_height(v->tex, v->base_mip) : 0;
        int x0 = r[0] < 0 ? 0 : r[0], y0 = r[1] < 0 ? 0 : r[1], x1 = r[2] > w ? w : r[2], y1 = r[3] > h ? h : r[3];
        if (x1 <= x0 || y1 <= y0) {
            d->probe_stat[2]++;
            continue;
        }
        int hidden = 1;
        for (int y = y0; y < y1 && hidden; y++)
            for (int x = x0; x < x1 && hidden; x++) {
                decode_texel(v->tex->format, texel_at(v->tex, v->base_mip, 0, x, y), depth);
                hidden = reverse_z ? depth[0] > nearest : depth[0] < nearest;
            }
        texels += (double)(x1 - x0) * (y1 - y0);
        d->probe_stat[0]++;
        d->probe_stat[1] += hidden;
        valid++;
    }
    d->probe_stat[3] += (int64_t)(texels * d->ns_per_pixel);
    d->rec_pixels += texels;
    d->rec_probe_batches++;
    d->rec_valid_probe_batches += valid > 0;
    return valid;
}
