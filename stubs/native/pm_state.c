/* Stand-in for Pure Metal's native Metal bridge (libpuremetal), for building and running Pure Metal here: shader libraries, functions, pipeline, depth and sampler states. */
/*
 * Sampler codes (pm_sampler_create; MetalSampler passes these):
 *   address (U, V):     0 repeat, 1 clamp to edge, 2 mirrored repeat
 *   min / mag filter:   0 nearest, 1 linear
 *   mip filter:         0 nearest, 1 linear, 2 not mipmapped
 *   max anisotropy 1..16; max LOD >= 0.
 * Libraries keep their MSL text without compiling it; a function is found when the text has a
 * vertex, fragment or kernel function of that name.
 */
#include "pm.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

EXPORT int64_t pm_sampler_create(int64_t dev, int32_t address_u, int32_t address_v, int32_t min_filter,
                                 int32_t mag_filter, int32_t mip_filter, int32_t anisotropy, float max_lod) {
    device *d = as(dev, K_DEVICE, "pm_sampler_create");
    if (!d) return 0;
    if (address_u < 0 || address_u > 2 || address_v < 0 || address_v > 2 || min_filter < 0 || min_filter > 1
        || mag_filter < 0 || mag_filter > 1 || mip_filter < 0 || mip_filter > 2 || anisotropy < 1 || anisotropy > 16
        || !(max_lod >= 0)) {
        fail(d, "pm_sampler_create: address %d/%d filter %d/%d/%d anisotropy %d max LOD %g is not a sampler",
             address_u, address_v, min_filter, mag_filter, mip_filter, anisotropy, max_lod);
        return 0;
    }
    sampler *s = new_obj(sizeof(sampler), K_SAMPLER, d, 0);
    if (!s) return 0;
    *s = (sampler){ s->o, address_u, address_v, min_filter, mag_filter, mip_filter, anisotropy, max_lod };
    return (int64_t)(intptr_t)s;
}

/* Compare codes 0 always, 1 less, 2 less-equal, 3 equal, 4 not-equal, 5 greater-equal, 6 greater, 7 never. */
EXPORT int64_t pm_depth_state_create(int64_t dev, int32_t test, int32_t compare, int32_t write) {
    device *d = as(dev, K_DEVICE, "pm_depth_state_create");
    if (!d) return 0;
    if (compare < 0 || compare > 7) {
        fail(d, "pm_depth_state_create: compare code %d", compare);
        return 0;
    }
    depth_state *s = new_obj(sizeof(depth_state), K_DEPTH, d, 0);
    if (!s) return 0;
    s->test = test != 0;
    s->compare = compare;
    s->write = write != 0;
    return (int64_t)(intptr_t)s;
}

EXPORT int64_t pm_library_create(int64_t dev, int64_t source, int64_t error, int32_t error_cap, int32_t safe_math) {
    device *d = as(dev, K_DEVICE, "pm_library_create");
    if (!d) return 0;
    const char *text = (const char *)(intptr_t)source;
    const char *p = text;
    while (p && *p && isspace((unsigned char)*p)) p++;
    if (!p || !*p) {
        text_out(error, error_cap, "program_source:1:1: error: the shader source is empty");
        return 0;
    }
    library *l = new_obj(sizeof(library), K_LIBRARY, d, strlen(text) + 1);
    if (!l) return 0;
    l->source = strdup(text);
    l->safe_math = safe_math;
    return (int64_t)(intptr_t)l;
}

static int ident_char(char c) {
    return isalnum((unsigned char)c) || c == '_';
}

/* The stage of the entry point named name in the source: a function definition whose line starts
 * with vertex, fragment or kernel. STAGE_NONE when there is none. */
static int find_entry(const char *source, const char *name) {
    size_t n = strlen(name);
    if (!n) return STAGE_NONE;
    for (const char *p = strstr(source, name); p; p = strstr(p + 1, name)) {
        if ((p > source && ident_char(p[-1])) || ident_char(p[n])) continue;
        const char *after = p + n;
        while (*after == ' ' || *after == '\t') after++;
        if (*after != '(') continue;
        const char *line = p;
        while (line > source && line[-1] != '\n') line--;
        while (*line == ' ' || *line == '\t') line++;
        if (!strncmp(line, "vertex ", 7)) return STAGE_VERTEX;
        if (!strncmp(line, "fragment ", 9)) return STAGE_FRAGMENT;
        if (!strncmp(line, "kernel ", 7)) return STAGE_KERNEL;
    }
    return STAGE_NONE;
}

static int64_t make_function(int64_t lib, int64_t entry, int constant_index, int constant_value, const char *what) {
    library *l = as(lib, K_LIBRARY, what);
    if (!l || !entry) return 0;
    const char *name = (const char *)(intptr_t)entry;
    int stage = find_entry(l->source, name);
    if (stage == STAGE_NONE) {
        fail(l->o.dev, "%s: no entry point %s in the library", what, name);
        return 0;
    }
    function *f = new_obj(sizeof(function), K_FUNCTION, l->o.dev, 0);
    if (!f) return 0;
    retain(&l->o);
    f->lib = l;
    f->name = strdup(name);
    f->stage = stage;
    f->constant_index = constant_index;
    f->constant_value = constant_value;
    return (int64_t)(intptr_t)f;
}

EXPORT int64_t pm_library_function(int64_t lib, int64_t entry) {
    return make_function(lib, entry, -1, 0, "pm_library_function");
}

/* A function specialised with a boolean function constant, which the source must declare. */
EXPORT int64_t pm_library_function_bool(int64_t lib, int64_t entry, int32_t index, int32_t value) {
    library *l = as(lib, K_LIBRARY, "pm_library_function_bool");
    char decl[48];
    snprintf(decl, sizeof decl, "function_constant(%d)", index);
    if (l && !strstr(l->source, decl)) {
        fail(l->o.dev, "pm_library_function_bool: the library declares no function constant %d", index);
        return 0;
    }
    return make_function(lib, entry, index, value != 0, "pm_library_function_bool");
}

/* Descriptor int32[]: prim, depth format, #buffers, #attributes, #colour targets; per buffer
 * {slot, stride, step rate}; per attribute {location, slot, offset, format}; per colour target
 * {format, write mask, blend on, colour src, dst, op, alpha src, dst, op}. */
EXPORT int64_t pm_pipeline_create(int64_t dev, int64_t vertex_fn, int64_t fragment_fn, int64_t descriptor,
                                  int64_t label, int64_t error, int32_t error_cap) {
    device *d = as(dev, K_DEVICE, "pm_pipeline_create");
    function *vf = as(vertex_fn, K_FUNCTION, "pm_pipeline_create vertex function");
    function *ff = fragment_fn ? as(fragment_fn, K_FUNCTION, "pm_pipeline_create fragment function") : NULL;
    const int32_t *q = (const int32_t *)(intptr_t)descriptor;
    char why[256] = "";
    if (!d || !vf || (fragment_fn && !ff) || !q) snprintf(why, sizeof why, "a function or the descriptor is missing");
    else if (vf->stage != STAGE_VERTEX) snprintf(why, sizeof why, "%s is not a vertex function", vf->name);
    else if (ff && ff->stage != STAGE_FRAGMENT) snprintf(why, sizeof why, "%s is not a fragment function", ff->name);
    else if (q[0] < 0 || q[0] > 4) snprintf(why, sizeof why, "primitive code %d", q[0]);
    else if (q[1] != -1 && !is_depth_format(q[1])) snprintf(why, sizeof why, "depth format %d is not a depth format", q[1]);
    else if (q[2] < 0 || q[2] > 15 || q[3] < 0 || q[3] > 31 || q[4] < 0 || q[4] > 8)
        snprintf(why, sizeof why, "%d vertex buffers, %d attributes, %d colour targets", q[2], q[3], q[4]);
    const int32_t *buffers = why[0] ? NULL : q + 5, *attrs = buffers ? buffers + 3 * q[2] : NULL;
    const int32_t *colors = attrs ? attrs + 4 * q[3] : NULL;
    for (int i = 0; attrs && i < q[3] && !why[0]; i++) {
        int found = 0;
        for (int b = 0; b < q[2]; b++) found |= buffers[3 * b] == attrs[4 * i + 1];
        if (!found || !format_known(attrs[4 * i + 3]))
            snprintf(why, sizeof why, "attribute %d reads slot %d, format %d", attrs[4 * i], attrs[4 * i + 1], attrs[4 * i + 3]);
    }
    for (int i = 0; colors && i < q[4] && !why[0]; i++) {
        const int32_t *c = colors + 9 * i;
        if (c[0] == -1) continue;
        if (!format_known(c[0]) || is_depth_format(c[0]) || c[1] < 0 || c[1] > 15)
            snprintf(why, sizeof why, "colour target %d: format %d, write mask %d", i, c[0], c[1]);
        else if (c[2] && (c[3] < 0 || c[3] > 14 || c[4] < 0 || c[4] > 14 || c[5] < 0 || c[5] > 4
                          || c[6] < 0 || c[6] > 14 || c[7] < 0 || c[7] > 14 || c[8] < 0 || c[8] > 4))
            snprintf(why, sizeof why, "colour target %d: blend codes out of range", i);
    }
    if (why[0]) {
        text_out(error, error_cap, why);
        return 0;
    }
    pipeline *p = new_obj(sizeof(pipeline), K_PIPELINE, d, 0);
    if (!p) return 0;
    retain(&vf->o);
    if (ff) retain(&ff->o);
    p->vertex = vf;
    p->fragment = ff;
    p->primitive = q[0];
    p->depth_format = q[1];
    p->color_count = q[4];
    for (int i = 0; i < q[4]; i++) p->color_formats[i] = colors[9 * i];
    if (label) p->o.label = strdup((const char *)(intptr_t)label);
    return (int64_t)(intptr_t)p;
}
