/*
 * Accumulates terrain draw totals, reported by TerrainDrawProfile.finish, into one shared event
 * per frame, grouped by renderer and layer. The event is committed on flush. add mutates a static
 * current instance and flush swaps in a fresh one, and no locking happens in this class.
 */
package io.github.velridex.puremetal.bench;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/** One JFR sample for all terrain submissions between two flushes. */
@Name(TerrainFrameProfile.NAME)
@Label("Terrain submissions per frame")
@Category({"Pure Metal", "Performance"})
@StackTrace(false)
public final class TerrainFrameProfile extends Event {
   static final String NAME = "puremetal.TerrainFrame";

   public int separateCalls;
   public int separateCommands;
   public int indirectCalls;
   public int indirectCommands;
   public int solidCalls;
   public int solidCommands;
   public int solidMatched;
   public int solidBounded;
   public int solidSections;
   public int sodiumOpaqueBatches;
   public int sodiumOpaqueCommands;
   public int sodiumOpaqueMatched;
   public int sodiumOpaqueBounded;
   public int sodiumOpaqueRanges;
   public int sodiumCutoutBatches;
   public int sodiumCutoutCommands;
   public int sodiumCutoutRanges;
   public int sodiumTranslucentBatches;
   public int sodiumTranslucentCommands;
   public int sodiumTranslucentRanges;

   private static TerrainFrameProfile current = new TerrainFrameProfile();
   // Any add call sets this, so a frame with no submissions commits no event.
   private static boolean any;

   public static void add(String renderer, String layer, int commands, int matched, int bounded,
                          int ranges) {
      TerrainFrameProfile f = current;
      any = true;
      // An unrecognized renderer falls to the default case, but it has already set any above, so
      // flush will still commit an event for that frame.
      switch (renderer) {
         case "sodium":
            switch (layer) {
               case "opaque":
                  f.sodiumOpaqueBatches++;
                  f.sodiumOpaqueCommands += commands;
                  f.sodiumOpaqueMatched += matched;
                  f.sodiumOpaqueBounded += bounded;
                  f.sodiumOpaqueRanges += ranges;
                  break;
               case "cutout":
                  f.sodiumCutoutBatches++;
                  f.sodiumCutoutCommands += commands;
                  f.sodiumCutoutRanges += ranges;
                  break;
               // Any sodium layer other than opaque or cutout is counted as translucent. Matched
               // and bounded counts are kept only for opaque.
               default:
                  f.sodiumTranslucentBatches++;
                  f.sodiumTranslucentCommands += commands;
                  f.sodiumTranslucentRanges += ranges;
                  break;
            }
            break;
         case "vanilla-direct":
         case "vanilla-indirect":
            boolean direct = renderer.equals("vanilla-direct");
            if (direct) {
               f.separateCalls++;
               f.separateCommands += commands;
            } else {
               f.indirectCalls++;
               f.indirectCommands += commands;
            }
            // The comparison is case-sensitive, so only the exact string SOLID feeds the solid
            // counters. Other vanilla layers count only toward the separate or indirect totals.
            if (layer.equals("SOLID")) {
               f.solidCalls++;
               f.solidCommands += commands;
               f.solidMatched += matched;
               f.solidBounded += bounded;
               f.solidSections += ranges;
            }
            break;
         default:
            break;
      }
   }

   public static void flush() {
      if (!any) {
         return;
      }
      TerrainFrameProfile f = current;
      // The instance is replaced before commit so that later add calls go into the next frame's
      // event.
      current = new TerrainFrameProfile();
      any = false;
      f.commit();
   }
}
