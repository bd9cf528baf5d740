/*
 * A JFR event that carries presentation counters and timings for one interval, along with a nested
 * event for the requested surface size and vsync. Its fields are plain public values that
 * recording code fills in before it commits.
 */
package io.github.velridex.puremetal.bench;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

/** {@code puremetal.profile}: presentation timing over one interval. */
@Name(PresentationProfile.NAME)
@Label("Presentation interval")
@Category({"Pure Metal", "Performance"})
@StackTrace(false)
public final class PresentationProfile extends Event {
   static final String NAME = "puremetal.Presentation";
   // This is read once, when the class loads, so setting the system property later has no effect.
   public static final boolean ENABLED = Boolean.getBoolean("puremetal.profile");

   // With the Timespan annotation, JFR shows these longs as nanosecond durations rather than as
   // raw numbers.
   @Timespan(Timespan.NANOSECONDS)
   public long intervalNs;
   public int width;
   public int height;
   public boolean focused;
   public boolean vsync;
   public boolean nativeTimingEnabled;
   public long rendered;
   public long presented;
   public long shown;
   public long skipped;
   public long slotsBusy;
   @Timespan(Timespan.NANOSECONDS)
   public long submitToShownSumNs;
   @Timespan(Timespan.NANOSECONDS)
   public long drawableWaitMaxNs;
   @Timespan(Timespan.NANOSECONDS)
   public long layerConfigureMaxNs;

   @Name("puremetal.SurfaceConfiguration")
   @Label("Requested surface configuration")
   @Category({"Pure Metal", "Performance"})
   @StackTrace(false)
   public static final class Configuration extends Event {
      public int width;
      public int height;
      public boolean vsync;
   }
}
