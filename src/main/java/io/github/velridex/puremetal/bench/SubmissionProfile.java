/*
 * Defines a JFR event that records one Metal submission's CPU wait, GPU execution times and sample
 * counts. The static record overloads create the event, fill it and commit it, but only when a
 * recording has this event enabled.
 */
package io.github.velridex.puremetal.bench;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

/** Per completed Metal/Blaze submission: CPU wait plus cumulative GPU execution time. */
@Name("puremetal.Submission")
@Label("Metal submission completion")
@Category({"Pure Metal", "Performance"})
@StackTrace(false)
public final class SubmissionProfile extends Event {
	/** Set by -Dpuremetal.profile=true. */
	public static final boolean ENABLED = Boolean.getBoolean("puremetal.profile");

	@Timespan(Timespan.NANOSECONDS)
	public long waitNs;
	@Timespan(Timespan.NANOSECONDS)
	public long frameGpuNs;
	@Timespan(Timespan.NANOSECONDS)
	public long earlyUploadGpuNs;
	public long completedFrames;
	public long completedUploads;
	@Timespan(Timespan.NANOSECONDS)
	public long renderVertexNs;
	@Timespan(Timespan.NANOSECONDS)
	public long renderFragmentNs;
	@Timespan(Timespan.NANOSECONDS)
	public long inFrameBlitNs;
	// These three counts pair with the vertex, fragment and blit timespans above.
	public long vertexSamples;
	public long fragmentSamples;
	public long blitSamples;

	public static void record(long wait, long frameGpu, long uploadGpu, long frames, long uploads) {
		// Passes zero for all six per-stage timings and counts, so events from this overload show
		// no vertex, fragment or blit breakdown.
		record(wait, frameGpu, uploadGpu, frames, uploads, 0, 0, 0, 0, 0, 0);
	}

	public static void record(long wait, long frameGpu, long uploadGpu, long frames, long uploads,
			long vertex, long fragment, long blit, long vertexCount, long fragmentCount, long blitCount) {
		SubmissionProfile event = new SubmissionProfile();
		// Returning here skips filling fields that no recording would keep; isEnabled reports
		// whether an active recording has this event turned on.
		if (!event.isEnabled()) {
			return;
		}
		event.waitNs = wait;
		event.frameGpuNs = frameGpu;
		event.earlyUploadGpuNs = uploadGpu;
		event.completedFrames = frames;
		event.completedUploads = uploads;
		event.renderVertexNs = vertex;
		event.renderFragmentNs = fragment;
		event.inFrameBlitNs = blit;
		event.vertexSamples = vertexCount;
		event.fragmentSamples = fragmentCount;
		event.blitSamples = blitCount;
		event.commit();
	}
}
