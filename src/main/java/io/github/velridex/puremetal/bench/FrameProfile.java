package io.github.velridex.puremetal.bench;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

/** JDK Flight Recorder event for gameplay frame intervals. */
@Name("puremetal.Frame")
@Label("Gameplay frame interval")
@Category({"Pure Metal", "Performance"})
@StackTrace(false)
public final class FrameProfile extends Event {
	@Timespan(Timespan.NANOSECONDS)
	public long intervalNs;

	private static long previous;
	private static boolean previousPlaying;

	/**
	 * Record the gameplay-to-gameplay interval. An interval is only recorded when both this and
	 * the previous frame were in gameplay, so time spent outside gameplay is not counted as a frame.
	 */
	public static void frame(long now, boolean playing) {
		// now > previous also rejects a clock that did not advance, so no zero or negative
		// interval is recorded.
		if (playing && previousPlaying && now > previous) {
			FrameProfile event = new FrameProfile();
			if (event.isEnabled()) {
				event.intervalNs = now - previous;
				event.commit();
			}
		}
		// Updated on every call, so a non-gameplay frame breaks the chain and the next gameplay
		// frame records nothing.
		previous = now;
		previousPlaying = playing;
	}
}
