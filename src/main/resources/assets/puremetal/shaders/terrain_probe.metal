// Pure Metal: no-cull terrain depth probe (-Dpuremetal.terrainOcclusionProbe).
// Each query is the screen rectangle a terrain draw range's bounds project to, with the nearest
// depth those bounds reach. A query is hidden when every depth texel under its rectangle is
// nearer than that depth. One threadgroup tests one query: its threads walk the rectangle's
// texels together and stop once a texel lets the bounds show.

#include <metal_stdlib>
using namespace metal;

// 24 bytes, as the render pass writes them: the rectangle in pixels (x1 and y1 exclusive,
// clipped here to the depth target), the nearest depth of the bounds, then padding.
struct ProbeQuery {
    int x0;
    int y0;
    int x1;
    int y1;
    float nearest;
    int pad;
};

struct ProbeParams {
    uint count;    // queries in the buffer
    uint reverseZ; // 1 when a larger depth is nearer (depth test GREATER or GREATER_EQUAL)
};

// counters: 0 queries tested, 1 hidden, 2 dropped (empty once clipped to the target).
// hidden[i] is 1 for a hidden query, 0 otherwise.
kernel void terrain_probe(depth2d<float, access::read> depth [[texture(0)]],
                          const device ProbeQuery *queries [[buffer(0)]],
                          constant ProbeParams &params [[buffer(1)]],
                          device atomic_uint *counters [[buffer(2)]],
                          device uint *hidden [[buffer(3)]],
                          uint query [[threadgroup_position_in_grid]],
                          uint lane [[thread_index_in_threadgroup]],
                          uint lanes [[threads_per_threadgroup]])
{
    threadgroup atomic_uint visible;
    // The whole threadgroup shares one query, so every return below is taken by all its threads.
    if (query >= params.count) {
        return;
    }
    ProbeQuery q = queries[query];
    int x0 = max(q.x0, 0);
    int y0 = max(q.y0, 0);
    int x1 = min(q.x1, int(depth.get_width()));
    int y1 = min(q.y1, int(depth.get_height()));
    if (x1 <= x0 || y1 <= y0) {
        if (lane == 0) {
            hidden[query] = 0u;
            atomic_fetch_add_explicit(&counters[2], 1u, memory_order_relaxed);
        }
        return;
    }
    if (lane == 0) {
        atomic_store_explicit(&visible, 0u, memory_order_relaxed);
    }
    threadgroup_barrier(mem_flags::mem_threadgroup);

    uint width = uint(x1 - x0);
    uint texels = width * uint(y1 - y0);
    for (uint i = lane; i < texels; i += lanes) {
        if (atomic_load_explicit(&visible, memory_order_relaxed) != 0u) {
            break;
        }
        float d = depth.read(uint2(uint(x0) + i % width, uint(y0) + i / width));
        bool covered = params.reverseZ != 0u ? d > q.nearest : d < q.nearest;
        if (!covered) {
            atomic_store_explicit(&visible, 1u, memory_order_relaxed);
        }
    }
    threadgroup_barrier(mem_flags::mem_threadgroup);

    if (lane == 0) {
        bool isHidden = atomic_load_explicit(&visible, memory_order_relaxed) == 0u;
        hidden[query] = isHidden ? 1u : 0u;
        atomic_fetch_add_explicit(&counters[0], 1u, memory_order_relaxed);
        if (isHidden) {
            atomic_fetch_add_explicit(&counters[1], 1u, memory_order_relaxed);
        }
    }
}
