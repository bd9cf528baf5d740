/*
 * Records one terrain draw submission as a JFR event and keeps a side table of section ranges for
 * each owning object, so that a submission's command window can be matched against the sections it
 * covers. Callers first attach or append ranges for an owner. They then start an event, call match
 * for each owner's window, set submitted, and call finish, which commits the event and passes its
 * totals to TerrainFrameProfile. The table is guarded by the class lock and holds owners only
 * weakly.
 */
package io.github.velridex.puremetal.bench;

import io.github.velridex.puremetal.perf.MeshBounds;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jdk.jfr.Category;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

import org.jspecify.annotations.Nullable;

/** {@code puremetal.terrainDiagnostics}: one terrain render pass and the sections in its ranges. */
@Name(TerrainDrawProfile.NAME)
@Label("Terrain draw submission")
@Category({"Pure Metal", "Performance"})
@StackTrace(false)
public final class TerrainDrawProfile extends Event {
   static final String NAME = "puremetal.TerrainDraw";
   public static final boolean ENABLED = Boolean.getBoolean("puremetal.terrainDiagnostics");

   public record Range(int x, int y, int z, int first, int count, @Nullable MeshBounds bounds) {
      public Range(int x, int y, int z, int first, int count) {
         this(x, y, z, first, count, null);
      }
   }

   // Key objects land here once their owner is collected, and drain removes those stale entries
   // before each table access.
   private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<>();
   private static final HashMap<Key, List<Range>> METADATA = new HashMap<>();
   private static final int MAX_KEYS = 8192;
   private static final int MAX_RANGES = 4096;

   // A weak, identity-based map key. Its hash is fixed at creation from the owner's identity hash.
   // Two distinct keys are equal only while both still refer to the same live owner, so a cleared
   // key matches only itself and drain can still remove it.
   private static final class Key extends WeakReference<Object> {
      final int hash;

      Key(Object owner) {
         super(owner, QUEUE);
         this.hash = System.identityHashCode(owner);
      }

      @Override
      public int hashCode() {
         return this.hash;
      }

      @Override
      public boolean equals(Object other) {
         return this == other
            || other instanceof Key key && this.get() != null && this.get() == key.get();
      }
   }

   private static void drain() {
      Key key;
      while ((key = (Key) QUEUE.poll()) != null) {
         METADATA.remove(key);
      }
   }

   public static synchronized void attach(Object owner, List<Range> ranges) {
      drain();
      // Once 8192 owners are tracked, the whole table is dropped rather than one entry being
      // evicted.
      if (METADATA.size() >= MAX_KEYS) {
         METADATA.clear();
      }
      var key = new Key(owner);
      // Removing first means that a list of more than 4096 ranges leaves the owner with no entry
      // instead of keeping the older list.
      METADATA.remove(key);
      if (ranges.size() <= MAX_RANGES) {
         METADATA.put(key, List.copyOf(ranges));
      }
   }

   public static synchronized List<Range> metadata(Object owner) {
      drain();
      return METADATA.getOrDefault(new Key(owner), List.of());
   }

   public static synchronized void append(Object owner, Range range) {
      // Ranges with a zero or negative count are ignored.
      if (range.count <= 0) {
         return;
      }
      // This copies the stored immutable list, so each append costs a full copy plus a fresh put
      // through attach.
      var next = new ArrayList<>(metadata(owner));
      if (next.size() >= MAX_RANGES) {
         // over budget: drop the owner's ranges instead of growing further
         attach(owner, List.of());
         return;
      }
      next.add(range);
      attach(owner, next);
   }

   public String renderer;
   public String layer;
   public int commands;
   public int matchedCommands;
   public int sectionRanges;
   public int boundedCommands;
   public boolean submitted;
   public int minX;
   public int minY;
   public int minZ;
   public int maxX;
   public int maxY;
   public int maxZ;

   public static TerrainDrawProfile start(String renderer, String layer, int commands) {
      var event = new TerrainDrawProfile();
      event.renderer = renderer;
      event.layer = layer;
      event.commands = commands;
      // These sentinels let the first matched range set every bound. If nothing matches, each min
      // stays MAX_VALUE and each max stays MIN_VALUE.
      event.minZ = event.minY = event.minX = Integer.MAX_VALUE;
      event.maxZ = event.maxY = event.maxX = Integer.MIN_VALUE;
      event.begin();
      return event;
   }

   public void match(Object owner, int first, int count) {
      // Ends are computed as longs so that first plus count cannot overflow int. Example: a window
      // with first 10 and count 5 is [10,15); a range with first 12 and count 10 covers [12,22);
      // the overlap is min(15,22) - max(10,12) = 3 matched commands.
      long end = first + (long) count;
      for (Range range : metadata(owner)) {
         long overlap = Math.min(end, range.first + (long) range.count)
            - Math.max(first, range.first);
         if (overlap <= 0) {
            continue;
         }
         this.matchedCommands += (int) overlap;
         if (range.bounds != null) {
            this.boundedCommands += (int) overlap;
         }
         this.sectionRanges++;
         this.minX = Math.min(this.minX, range.x);
         this.minY = Math.min(this.minY, range.y);
         this.minZ = Math.min(this.minZ, range.z);
         this.maxX = Math.max(this.maxX, range.x);
         this.maxY = Math.max(this.maxY, range.y);
         this.maxZ = Math.max(this.maxZ, range.z);
      }
   }

   public void finish() {
      this.end();
      this.commit();
      // The event is committed either way, but frame totals are fed only when the caller has set
      // submitted.
      if (this.submitted) {
         TerrainFrameProfile.add(this.renderer, this.layer, this.commands,
            this.matchedCommands, this.boundedCommands, this.sectionRanges);
      }
   }
}
