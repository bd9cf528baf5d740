/*
 * Reference-counts native Metal handles shared by key. acquire reuses an existing entry, joins a
 * creation already running for the key, or runs the supplier itself outside the lock. release
 * decrements the owner count and frees the handle at zero. close waits for pending creations, then
 * frees what is left. One handle can sit under several keys when the supplier returns a handle
 * that is already cached.
 */
package io.github.velridex.puremetal.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Shares Metal state by key and only releases it after the final owner releases it.
 *
 * <p>Concurrent requests for the same key wait for a single creation.</p>
 */
final class MetalResourceCache<K> implements AutoCloseable {
   /**
    * One native handle and every key that maps to it; once owners reaches zero, release removes
    * all of these keys together.
    */
   private final class Entry {
      final ArrayList<K> keys = new ArrayList<>();
      final long handle;
      int owners;

      Entry(final K key, final long handle, final int owners) {
         this.keys.add(key);
         this.handle = handle;
         this.owners = owners;
      }
   }

   /**
    * Rendezvous for one in-flight creation: claims counts the creator plus each waiter that
    * joined, and waiters read done, handle and failure only under the cache lock.
    */
   private static final class Creation {
      int claims = 1;
      boolean done;
      long handle;
      Throwable failure;
   }

   private final Map<K, Entry> entries = new HashMap<>();
   private final Map<Long, Entry> handles = new HashMap<>();
   private final Map<K, Creation> pending = new HashMap<>();
   private boolean closed;

   long acquire(final K key, final LongSupplier create) {
      Creation creation;
      boolean creator;
      synchronized (this) {
         if (this.closed) {
            throw new IllegalStateException("Metal resource cache is closed");
         }

         Entry shared = this.entries.get(key);
         if (shared != null) {
            shared.owners++;
            return shared.handle;
         }

         // With no entry yet, the first caller for a key becomes the creator, and later callers
         // add a claim and block until it finishes.
         creation = this.pending.get(key);
         creator = creation == null;
         if (creator) {
            creation = new Creation();
            try {
               this.pending.put(key, creation);
            } catch (RuntimeException | Error failure) {
               this.pending.remove(key, creation);
               throw failure;
            }
         } else {
            creation.claims++;
         }
      }

      if (!creator) {
         return this.awaitCreation(creation);
      }

      // The supplier runs without the lock, so other keys stay usable; adopted records that the
      // maps now hold created, so the failure path must not release it.
      long created = 0L;
      boolean adopted = false;
      try {
         created = create.getAsLong();
         if (created == 0L) {
            throw new IllegalStateException("Could not create shared Metal state");
         }

         synchronized (this) {
            if (this.closed) {
               throw new IllegalStateException("Metal resource cache closed during creation");
            }

            Entry shared = this.handles.get(created);
            if (shared == null) {
               // The entry starts with every claim: a creator plus two waiters gives owners 3, so
               // three release calls are needed before the handle is freed.
               shared = new Entry(key, created, creation.claims);
               try {
                  this.entries.put(key, shared);
                  this.handles.put(created, shared);
                  adopted = true;
               } catch (RuntimeException | Error failure) {
                  this.entries.remove(key, shared);
                  this.handles.remove(created, shared);
                  throw failure;
               }
            } else {
               // The supplier returned a handle already held under another key, so this key is
               // aliased to that entry, the claims are added, and the returned value is released
               // once.
               try {
                  shared.keys.add(key);
                  this.entries.put(key, shared);
               } catch (RuntimeException | Error failure) {
                  this.entries.remove(key, shared);
                  shared.keys.remove(key);
                  throw failure;
               }
               shared.owners += creation.claims;
               MetalNative.release(created);
               created = 0L;
            }

            // Waiters and close both wait on this monitor, so pending is cleared and notifyAll
            // sent on success and failure alike, or they would block forever.
            creation.handle = shared.handle;
            creation.done = true;
            this.pending.remove(key);
            this.notifyAll();
            return shared.handle;
         }
      } catch (RuntimeException | Error failure) {
         try {
            if (created != 0L && !adopted) {
               MetalNative.release(created);
            }
         } finally {
            synchronized (this) {
               creation.failure = failure;
               creation.done = true;
               this.pending.remove(key);
               this.notifyAll();
            }
         }

         throw failure;
      }
   }

   /**
    * Interrupts are remembered and restored afterwards rather than thrown, so a waiter still
    * receives the creator's handle or its exact RuntimeException or Error.
    */
   private long awaitCreation(final Creation creation) {
      boolean interrupted = false;
      try {
         synchronized (this) {
            while (!creation.done && !this.closed) {
               try {
                  this.wait();
               } catch (InterruptedException ignored) {
                  interrupted = true;
               }
            }

            if (this.closed) {
               throw new IllegalStateException("Metal resource cache is closed");
            }
            if (creation.failure instanceof RuntimeException failure) {
               throw failure;
            }
            if (creation.failure instanceof Error failure) {
               throw failure;
            }
            return creation.handle;
         }
      } finally {
         if (interrupted) {
            Thread.currentThread().interrupt();
         }
      }
   }

   void release(final long handle) {
      if (handle == 0L) {
         return;
      }

      synchronized (this) {
         Entry shared = this.handles.get(handle);
         // close clears the maps, so a release after close is silently ignored; otherwise an
         // unknown handle is an error.
         if (shared == null) {
            if (this.closed) {
               return;
            }
            throw new IllegalStateException("Metal state is not owned by this cache");
         }
         if (--shared.owners != 0) {
            return;
         }

         // Every key aliasing this handle is dropped, and the native release runs after the lock
         // is left.
         shared.keys.forEach(this.entries::remove);
         this.handles.remove(handle);
      }

      MetalNative.release(handle);
   }

   @Override
   public void close() {
      boolean interrupted = false;
      ArrayList<Long> remaining;
      synchronized (this) {
         if (this.closed) {
            return;
         }
         // Setting closed makes new acquires fail and wakes waiters; creators see closed after
         // their supplier returns and take the failure path, which empties pending.
         this.closed = true;
         this.notifyAll();
         while (!this.pending.isEmpty()) {
            try {
               this.wait();
            } catch (InterruptedException ignored) {
               interrupted = true;
            }
         }
         // Each remaining handle is released once outside the lock, whatever its owner count.
         remaining = new ArrayList<>(this.handles.keySet());
         this.entries.clear();
         this.handles.clear();
      }

      try {
         remaining.forEach(MetalNative::release);
      } finally {
         if (interrupted) {
            Thread.currentThread().interrupt();
         }
      }
   }
}
