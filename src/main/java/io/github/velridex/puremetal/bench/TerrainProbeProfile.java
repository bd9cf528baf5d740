/*
 * Defines a custom JFR event holding one rollup of terrain probe counters plus a compute span;
 * record fills one event from its arguments and commits it, and no stack trace is captured.
 */
package io.github.velridex.puremetal.bench;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

// JFR rollup of terrain depth probe queries
@Name("puremetal.TerrainProbe")
@Label("No-cull terrain depth probe")
@Category({ "Pure Metal", "Performance" })
@StackTrace(false)
public final class TerrainProbeProfile extends Event {

    public long queries;
    public long hidden;
    public long dropped;
    public long completedProbes;
    public long validSpans;
    @Timespan(Timespan.NANOSECONDS)
    public long computeSpanNs;

    public static void record(
        long queries, long hidden, long dropped, long computeSpanNs, long completedProbes, long validSpans
    ) {
        // A rollup whose queries, dropped and completed probe counts are all zero is never
        // committed, even when hidden, validSpans or computeSpanNs are non-zero.
        if (queries == 0L && dropped == 0L && completedProbes == 0L) {
            return;
        }
        TerrainProbeProfile event = new TerrainProbeProfile();
        event.queries = queries;
        event.hidden = hidden;
        event.dropped = dropped;
        event.computeSpanNs = computeSpanNs;
        event.completedProbes = completedProbes;
        event.validSpans = validSpans;
        event.commit();
    }
}
