/*
 * Extracts a native library bundled in the jar, opens it once through the Java foreign function
 * API, and exposes each function it binds as a package-private static wrapper. load() must run
 * first: it copies the library into the game directory, opens it with the global arena and calls
 * bind(), which resolves every symbol into a MethodHandle field. Each wrapper then calls its
 * handle with invokeExact, passing native addresses and handles as plain longs, and turns any
 * throwable into an unchecked exception through rethrow. All state lives in static fields shared
 * by every caller, and loaded() reports whether binding reached its end.
 */
package io.github.velridex.puremetal.backend;

import io.github.velridex.puremetal.Redact;

import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Static-only holder. The private constructor blocks instances, so all state below is per JVM
 * rather than per object.
 */
public final class MetalNative {
   private static final String LIBRARY = "libpuremetal.dylib";
   /**
    * Non-null once load() has opened the extracted library. load() uses it as its run-once guard,
    * and fn() resolves every symbol through it. It is assigned before bind() runs.
    */
   private static SymbolLookup lookup;
   /**
    * These handle fields stay null until bind() assigns them, so calling a wrapper before load()
    * makes invokeExact throw a NullPointerException, which rethrow passes on unchanged. Each
    * field's exact method type is fixed by the layouts given to fn() in bind().
    */
   private static MethodHandle H_formatCount;
   private static MethodHandle H_pixelFormatSupported;
   private static MethodHandle H_deviceCheck;
   private static MethodHandle H_deviceCreate;
   private static MethodHandle H_deviceName;
   private static MethodHandle H_deviceMaxBufferLength;
   private static MethodHandle H_deviceWorkingSet;
   private static MethodHandle H_deviceLastError;
   private static MethodHandle H_deviceFailed;
   private static MethodHandle H_deviceDestroy;
   private static MethodHandle H_release;
   private static MethodHandle H_setLabel;
   private static MethodHandle H_traceEnable;
   private static MethodHandle H_traceMark;
   private static MethodHandle H_traceRead;
   private static MethodHandle H_takeGpuNs;
   private static MethodHandle H_takeGpuFrames;
   private static MethodHandle H_takeStat;
   private static MethodHandle H_takeUploadGpuNs;
   private static MethodHandle H_takeUploadGpuCommands;
   private static MethodHandle H_profileEnable;
   private static MethodHandle H_takeProfileStat;
   private static MethodHandle H_probeEnable;
   private static MethodHandle H_takeProbeStats;
   private static MethodHandle H_passProbeQueries;
   private static MethodHandle H_takePassTrace;
   private static MethodHandle H_setOption;
   private static MethodHandle H_submit;
   private static MethodHandle H_completed;
   private static MethodHandle H_waitSubmit;
   private static MethodHandle H_waitIdle;
   private static MethodHandle H_bufferCreate;
   private static MethodHandle H_bufferContents;
   private static MethodHandle H_deviceAllocatedSize;
   private static MethodHandle H_textureCreate;
   private static MethodHandle H_textureView;
   private static MethodHandle H_bufferTexture;
   private static MethodHandle H_samplerCreate;
   private static MethodHandle H_libraryCreate;
   private static MethodHandle H_libraryFunction;
   private static MethodHandle H_libraryFunctionBool;
   private static MethodHandle H_pipelineCreate;
   private static MethodHandle H_depthStateCreate;
   private static MethodHandle H_copyBuffer;
   private static MethodHandle H_copyBufferEarly;
   private static MethodHandle H_copyBufferToTexture;
   private static MethodHandle H_copyTextureToBuffer;
   private static MethodHandle H_copyTextureToTexture;
   private static MethodHandle H_clearTexture;
   private static MethodHandle H_passBegin;
   private static MethodHandle H_passEnd;
   private static MethodHandle H_pushDebugGroup;
   private static MethodHandle H_popDebugGroup;
   private static MethodHandle H_passSetPipeline;
   private static MethodHandle H_passSetScissor;
   private static MethodHandle H_passSetVertexBuffer;
   private static MethodHandle H_passSetIndexBuffer;
   private static MethodHandle H_passBind;
   private static MethodHandle H_passSetBytes;
   private static MethodHandle H_passDraw;
   private static MethodHandle H_passDrawIndexed;
   private static MethodHandle H_passMultiDrawIndexed;
   private static MethodHandle H_passMultiDrawIndexedSeparate;
   private static MethodHandle H_passMultiDraw;
   private static MethodHandle H_passMultiDrawSeparate;
   private static MethodHandle H_passDrawIndexedIndirect;
   private static MethodHandle H_passDrawIndirect;
   private static MethodHandle H_surfaceCreate;
   private static MethodHandle H_surfaceConfigure;
   private static MethodHandle H_surfaceBlit;
   private static MethodHandle H_surfaceDestroy;
   private static MethodHandle H_surfaceTakeStats;
   private static MethodHandle H_surfaceTakePresentGpu;
   private static MethodHandle H_surfaceTextureBusy;
   private static MethodHandle H_upscale;
   private static MethodHandle H_upscaleReset;
   private static MethodHandle H_temporalSupported;
   private static MethodHandle H_temporalPrepare;
   private static MethodHandle H_temporalUpscale;
   private static MethodHandle H_temporalInfo;
   private static MethodHandle H_metal4Enable;
   private static MethodHandle H_metal4Encoding;
   private static MethodHandle H_surfaceSetPacing;
   private static MethodHandle H_encEnable;
   private static MethodHandle H_encTake;

   private MetalNative() {
   }

   /**
    * Synchronized, so concurrent first calls extract and bind only once, and any call after lookup
    * is set returns at the first check. It reads the whole library into memory, derives a short
    * content hash, writes the file only when needed, then opens it and binds all handles. It
    * throws IOException when the resource is absent, the digest is unavailable or a file step
    * fails.
    */
   public static synchronized void load() throws IOException {
      if (lookup != null) {
         return;
      }

      byte[] bytes;
      // The leading slash makes the path absolute from the classpath root instead of relative to
      // this class's package. getResourceAsStream returns null rather than throwing when nothing
      // is found, and the next check turns that into an IOException.
      try (InputStream in = MetalNative.class.getResourceAsStream("/natives/libpuremetal.dylib")) {
         if (in == null) {
            throw new IOException("Pure Metal's native library is missing from the jar");
         }
         // The bytes stay in memory because they are used twice: once for the hash and again to
         // compare with, or write to, the file on disk.
         bytes = in.readAllBytes();
      }

      String hash;
      try {
         // SHA-256 gives 32 bytes, which HexFormat.of() renders as 64 lowercase hex characters.
         // Only the first 16 characters, that is 64 bits, go into the file name, so the target has
         // the form libpuremetal- followed by 16 hex digits and .dylib.
         hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).substring(0, 16);
      } catch (NoSuchAlgorithmException e) {
         // Every Java SE platform must provide SHA-256, so this branch only guards the checked
         // exception. Wrapping it keeps IOException as load()'s single checked type, and the
         // message comes from Redact.error.
         throw new IOException(Redact.error(e), e);
      }

      // The library is extracted under a content-hashed name and rewritten whenever its bytes differ.
      Path dir = FabricLoader.getInstance().getGameDir().resolve(".puremetal");
      // createDirectories does nothing if the folder already exists and also creates any missing
      // parents.
      Files.createDirectories(dir);
      Path target = dir.resolve("libpuremetal-" + hash + ".dylib");
      // Even when a file with the hashed name exists, its full contents are compared, so a
      // truncated or altered file is rewritten. When the bytes match, nothing is written.
      if (!Files.exists(target) || !Arrays.equals(Files.readAllBytes(target), bytes)) {
         // Writing a temporary file in the same directory and then moving it means the target name
         // never refers to a half-written library. Because the move is atomic, a reader sees
         // either the old complete file or the new one.
         Path tmp = Files.createTempFile(dir, "libpuremetal", ".tmp");
         Files.write(tmp, bytes);
         Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      }

      // The global arena is never closed, so the library stays mapped for the life of the JVM and
      // every address bound from it stays valid. lookup must be set before bind() because fn()
      // reads it.
      lookup = SymbolLookup.libraryLookup(target, Arena.global());
      bind();
   }

   /**
    * Builds a downcall handle for one exported symbol. A null ret yields a void descriptor, and
    * args become the parameter layouts in order. With critical set, the call is linked as a
    * critical function without heap access. That lowers call overhead, but the native code has to
    * be short-running and must not call back into Java. A missing symbol fails while binding with
    * an IllegalStateException that names it, rather than on first use.
    */
   private static MethodHandle fn(String name, boolean critical, MemoryLayout ret, MemoryLayout... args) {
      FunctionDescriptor descriptor = ret == null ? FunctionDescriptor.ofVoid(args) : FunctionDescriptor.of(ret, args);
      Linker.Option[] options = critical ? new Linker.Option[]{Linker.Option.critical(false)} : new Linker.Option[0];
      return Linker.nativeLinker().downcallHandle(lookup.find(name).orElseThrow(() -> new IllegalStateException("Missing native symbol " + name)), descriptor, options);
   }

   /**
    * Resolves every symbol into its handle field. Each layout list is the native signature, with
    * the return first (null for void) and then the parameters; I, L, F and D stand for Java int,
    * long, float and double. Native addresses and object handles are all bound as L, so the
    * wrappers pass raw longs instead of MemorySegments. The linker does not check these lists
    * against the native functions' real signatures, so they must be kept in step by hand.
    */
   private static void bind() {
      MemoryLayout I = ValueLayout.JAVA_INT;
      MemoryLayout L = ValueLayout.JAVA_LONG;
      MemoryLayout F = ValueLayout.JAVA_FLOAT;
      MemoryLayout D = ValueLayout.JAVA_DOUBLE;
      // pm_format_count takes no parameters, so only the int return layout is given. It is also
      // one of the handles linked as critical.
      H_formatCount = fn("pm_format_count", true, I);
      H_pixelFormatSupported = fn("pm_pixel_format_supported", true, I, I);
      // The buffer address comes before its int capacity. The same address-then-capacity order
      // recurs for deviceName, deviceLastError, traceRead and temporalInfo.
      H_deviceCheck = fn("pm_device_check", false, I, L, I);
      H_deviceCreate = fn("pm_device_create", false, L, I, I);
      H_deviceName = fn("pm_device_name", false, null, L, L, I);
      H_deviceMaxBufferLength = fn("pm_device_max_buffer_length", true, L, L);
      H_deviceWorkingSet = fn("pm_device_working_set", true, L, L);
      H_deviceLastError = fn("pm_device_last_error", false, null, L, L, I);
      H_deviceFailed = fn("pm_device_failed", true, I, L);
      H_deviceDestroy = fn("pm_device_destroy", false, null, L);
      H_release = fn("pm_release", false, null, L);
      H_setLabel = fn("pm_set_label", false, null, L, L);
      H_submit = fn("pm_submit", false, null, L, L);
      H_completed = fn("pm_completed", true, L, L);
      // The Java wrapper for this handle is named waitSubmit, but the symbol it binds is pm_wait.
      H_waitSubmit = fn("pm_wait", false, I, L, L, L);
      H_waitIdle = fn("pm_wait_idle", false, I, L);
      // A null return with no parameter layouts binds a function that takes and returns nothing.
      // pm_enc_enable is bound the same way.
      H_traceEnable = fn("pm_trace_enable", false, null);
      H_traceMark = fn("pm_trace_mark", false, null, I, L, L, L);
      H_traceRead = fn("pm_trace_read", false, I, L, I);
      H_takeGpuNs = fn("pm_take_gpu_ns", true, L, L);
      H_takeGpuFrames = fn("pm_take_gpu_frames", true, L, L);
      H_takeUploadGpuNs = fn("pm_take_upload_gpu_ns", true, L, L);
      H_takeUploadGpuCommands = fn("pm_take_upload_gpu_commands", true, L, L);
      H_profileEnable = fn("pm_profile_enable", false, I, L);
      H_takeProfileStat = fn("pm_take_profile_stat", true, L, L, I);
      H_probeEnable = fn("pm_probe_enable", false, I, L, L);
      H_takeProbeStats = fn("pm_take_probe_stats", false, null, L, L);
      H_takePassTrace = fn("pm_take_pass_trace", false, I, L, L, I);
      H_passProbeQueries = fn("pm_pass_probe_queries", false, I, L, L, I, I);
      H_takeStat = fn("pm_take_stat", true, L, L, I);
      H_setOption = fn("pm_set_option", false, null, L, I, I);
      H_bufferCreate = fn("pm_buffer_create", false, L, L, L);
      H_bufferContents = fn("pm_buffer_contents", true, L, L);
      H_deviceAllocatedSize = fn("pm_device_allocated_size", true, L, L);
      // The native function takes seven arguments: the device, then format, width, height, depth
      // or layers, mip levels and usage, all as ints.
      H_textureCreate = fn("pm_texture_create", false, L, L, I, I, I, I, I, I);
      H_textureView = fn("pm_texture_view", false, L, L, I, I, I);
      H_bufferTexture = fn("pm_buffer_texture", false, L, L, L, L, I, I);
      H_samplerCreate = fn("pm_sampler_create", false, L, L, I, I, I, I, I, I, F);
      H_libraryCreate = fn("pm_library_create", false, L, L, L, L, I, I);
      H_libraryFunction = fn("pm_library_function", false, L, L, L);
      H_libraryFunctionBool = fn("pm_library_function_bool", false, L, L, L, I, I);
      H_pipelineCreate = fn("pm_pipeline_create", false, L, L, L, L, L, L, L, I);
      H_depthStateCreate = fn("pm_depth_state_create", false, L, L, I, I, I);
      H_copyBuffer = fn("pm_copy_buffer", false, null, L, L, L, L, L, L);
      H_copyBufferEarly = fn("pm_copy_buffer_early", false, null, L, L, L, L, L, L);
      H_copyBufferToTexture = fn("pm_copy_buffer_to_texture", false, null, L, L, L, I, I, L, I, I, I, I, I, I);
      H_copyTextureToBuffer = fn("pm_copy_texture_to_buffer", false, null, L, L, I, I, I, I, I, I, L, L, I);
      H_copyTextureToTexture = fn("pm_copy_texture_to_texture", false, null, L, L, L, I, I, I, I, I, I, I);
      // clearTexture passes four float color channels and then a double depth, so the last layout
      // is D, not F.
      H_clearTexture = fn("pm_clear_texture", false, null, L, L, F, F, F, F, D);
      // This is the widest signature, with 15 arguments. clearDepth is the only double. Its
      // position between depthLoad and width must stay the same here, in passBegin's
      // parameter list and in the invokeExact call.
      H_passBegin = fn("pm_pass_begin", false, I, L, I, L, L, L, L, I, D, I, I, I, I, I, I, L);
      H_passEnd = fn("pm_pass_end", false, null, L);
      H_pushDebugGroup = fn("pm_push_debug_group", false, null, L, L);
      H_popDebugGroup = fn("pm_pop_debug_group", false, null, L);
      H_passSetPipeline = fn("pm_pass_set_pipeline", false, null, L, L, L, I, I, F, F);
      H_passSetScissor = fn("pm_pass_set_scissor", false, null, L, I, I, I, I);
      H_passSetVertexBuffer = fn("pm_pass_set_vertex_buffer", false, null, L, I, L, L);
      H_passSetIndexBuffer = fn("pm_pass_set_index_buffer", false, null, L, L, I);
      H_passBind = fn("pm_pass_bind", false, null, L, I, L, L, L, L);
      H_passSetBytes = fn("pm_pass_set_bytes", false, null, L, L, I, I);
      H_passDraw = fn("pm_pass_draw", false, null, L, I, I, I, I, I);
      H_passDrawIndexed = fn("pm_pass_draw_indexed", false, null, L, I, I, I, I, I, I);
      // The four multi-draw handles return an int, while the single-draw and indirect draw handles
      // are bound as void.
      H_passMultiDrawIndexed = fn("pm_pass_multi_draw_indexed", false, I, L, I, L, I, I, I);
      H_passMultiDrawIndexedSeparate = fn("pm_pass_multi_draw_indexed_separate", false, I, L, I, L, L, L, I);
      H_passMultiDraw = fn("pm_pass_multi_draw", false, I, L, I, L, I, I, I);
      H_passMultiDrawSeparate = fn("pm_pass_multi_draw_separate", false, I, L, I, L, L, I);
      H_passDrawIndexedIndirect = fn("pm_pass_draw_indexed_indirect", false, null, L, I, L, L, I);
      H_passDrawIndirect = fn("pm_pass_draw_indirect", false, null, L, I, L, L, I);
      H_surfaceCreate = fn("pm_surface_create", false, L, L, L);
      H_surfaceConfigure = fn("pm_surface_configure", false, null, L, I, I, I, I);
      // surfaceBlit returns an int status and takes its error buffer and capacity in the middle of
      // its parameters, before the trailing allowDirect flag.
      H_surfaceBlit = fn("pm_surface_blit", false, I, L, L, L, L, I, I);
      H_surfaceTextureBusy = fn("pm_surface_texture_busy", false, I, L, L);
      H_surfaceDestroy = fn("pm_surface_destroy", false, null, L);
      H_surfaceTakeStats = fn("pm_surface_take_stats", true, null, L, L);
      H_surfaceTakePresentGpu = fn("pm_surface_take_present_gpu", true, null, L, L);
      // sharpness is a float that follows the int metalFx flag.
      H_upscale = fn("pm_upscale", false, I, L, L, L, I, F);
      H_upscaleReset = fn("pm_upscale_reset", false, null, L);
      H_temporalSupported = fn("pm_temporal_supported", false, I, L);
      H_temporalPrepare = fn("pm_temporal_prepare", false, I, L, L, L, L, L);
      // The two jitter floats sit between the destination view and the int reset flag.
      H_temporalUpscale = fn("pm_temporal_upscale", false, I, L, L, L, L, F, F, I);
      H_temporalInfo = fn("pm_temporal_info", false, I, L, L, I);
      H_metal4Enable = fn("pm_metal4_enable", false, I, L, I, L, I);
      H_metal4Encoding = fn("pm_metal4_encoding", false, I, L, L, I);
      H_surfaceSetPacing = fn("pm_surface_set_pacing", false, null, L, L, I);
      H_encEnable = fn("pm_enc_enable", false, null);
      // pm_enc_take is bound last, and loaded() depends on that order. A new binding added after
      // this line would let loaded() report true before that binding exists.
      H_encTake = fn("pm_enc_take", false, null, L);
   }

   // The last handle bound, so true only once bind() has finished.
   static boolean loaded() {
      // If bind() throws before its last line, this field stays null and the method returns false.
      return H_encTake != null;
   }

   static int formatCount() {
      try {
         // invokeExact requires the call-site type to match the handle exactly. The (int) cast and
         // the argument types here cannot be widened or left out; a mismatch throws
         // WrongMethodTypeException at run time, which rethrow passes on. The same holds for every
         // wrapper below.
         return (int)H_formatCount.invokeExact();
      } catch (Throwable t) {
         // Writing throw rethrow(t) tells the compiler the method cannot fall through. rethrow
         // itself throws Errors and returns every other throwable for this statement to throw.
         throw rethrow(t);
      }
   }

   static int pixelFormatSupported(int format) {
      try {
         return (int)H_pixelFormatSupported.invokeExact(format);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static int deviceCheck(long nameBuffer, int capacity) {
      try {
         return (int)H_deviceCheck.invokeExact(nameBuffer, capacity);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long deviceCreate(int debugLabels, int metal4) {
      try {
         return (long)H_deviceCreate.invokeExact(debugLabels, metal4);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The caller's buffer address and capacity are forwarded as they are. No memory is allocated,
    * read or freed on the Java side, so the caller owns the buffer.
    */
   static void deviceName(long device, long buffer, int capacity) {
      try {
         H_deviceName.invokeExact(device, buffer, capacity);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long deviceMaxBufferLength(long device) {
      try {
         return (long)H_deviceMaxBufferLength.invokeExact(device);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long deviceWorkingSet(long device) {
      try {
         return (long)H_deviceWorkingSet.invokeExact(device);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Like deviceName, this only forwards the caller's buffer address and capacity. Any text ends
    * up in that native memory, not in a Java return value.
    */
   static void deviceLastError(long device, long buffer, int capacity) {
      try {
         H_deviceLastError.invokeExact(device, buffer, capacity);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static int deviceFailed(long device) {
      try {
         return (int)H_deviceFailed.invokeExact(device);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void deviceDestroy(long device) {
      try {
         H_deviceDestroy.invokeExact(device);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void release(long handle) {
      try {
         H_release.invokeExact(handle);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void setLabel(long object, long label) {
      try {
         H_setLabel.invokeExact(object, label);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void submit(long device, long submitIndex) {
      try {
         H_submit.invokeExact(device, submitIndex);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Linked as critical in bind(), so the call skips the usual thread state transition. The long
    * result is returned unchanged.
    */
   static long completed(long device) {
      try {
         return (long)H_completed.invokeExact(device);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The timeout is forwarded as a long of nanoseconds, and the int status from pm_wait comes back
    * without interpretation.
    */
   static int waitSubmit(long device, long submitIndex, long timeoutNs) {
      try {
         return (int)H_waitSubmit.invokeExact(device, submitIndex, timeoutNs);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static int waitIdle(long device) {
      try {
         return (int)H_waitIdle.invokeExact(device);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The length is a long, so sizes above the int range pass through without truncation.
    */
   static long bufferCreate(long device, long length) {
      try {
         return (long)H_bufferCreate.invokeExact(device, length);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long deviceAllocatedSize(long device) {
      try {
         return (long)H_deviceAllocatedSize.invokeExact(device);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The result is a plain long, not a MemorySegment. MemorySegment.ofAddress on it gives a
    * zero-length segment, which has to be reinterpreted with a size before any read or write.
    */
   static long bufferContents(long buffer) {
      try {
         return (long)H_bufferContents.invokeExact(buffer);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long textureCreate(long device, int format, int width, int height, int depthOrLayers, int mipLevels, int usage) {
      try {
         return (long)H_textureCreate.invokeExact(device, format, width, height, depthOrLayers, mipLevels, usage);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long textureView(long texture, int baseMip, int mipCount, int cube) {
      try {
         return (long)H_textureView.invokeExact(texture, baseMip, mipCount, cube);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long bufferTexture(long buffer, long offset, long length, int format, int texelSize) {
      try {
         return (long)H_bufferTexture.invokeExact(buffer, offset, length, format, texelSize);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * maxLod is the only float and comes last, after six ints, matching the trailing F in its
    * layout list.
    */
   static long samplerCreate(long device, int addressU, int addressV, int minFilter, int magFilter, int mipFilter, int maxAnisotropy, float maxLod) {
      try {
         return (long)H_samplerCreate.invokeExact(device, addressU, addressV, minFilter, magFilter, mipFilter, maxAnisotropy, maxLod);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The error address and its int capacity are passed together here, as in pipelineCreate and
    * surfaceBlit. safeMath is an int flag, not a boolean.
    */
   static long libraryCreate(long device, long source, long error, int errorCapacity, int safeMath) {
      try {
         return (long)H_libraryCreate.invokeExact(device, source, error, errorCapacity, safeMath);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long libraryFunction(long library, long name) {
      try {
         return (long)H_libraryFunction.invokeExact(library, name);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long libraryFunctionBool(long library, long name, int index, int value) {
      try {
         return (long)H_libraryFunctionBool.invokeExact(library, name, index, value);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * This takes six longs and then one int. Swapping any two long arguments still compiles and
    * links, because all six share one type.
    */
   static long pipelineCreate(long device, long vertexFunction, long fragmentFunction, long descriptor, long label, long error, int errorCapacity) {
      try {
         return (long)H_pipelineCreate.invokeExact(device, vertexFunction, fragmentFunction, descriptor, label, error, errorCapacity);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long depthStateCreate(long device, int depthTest, int compare, int depthWrite) {
      try {
         return (long)H_depthStateCreate.invokeExact(device, depthTest, compare, depthWrite);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * This has the same six-long signature as copyBuffer and differs only in the native symbol it
    * calls, so using one in place of the other still type-checks.
    */
   static void copyBufferEarly(long device, long source, long sourceOffset, long destination, long destinationOffset, long length) {
      try {
         H_copyBufferEarly.invokeExact(device, source, sourceOffset, destination, destinationOffset, length);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void copyBuffer(long device, long source, long sourceOffset, long destination, long destinationOffset, long length) {
      try {
         H_copyBuffer.invokeExact(device, source, sourceOffset, destination, destinationOffset, length);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The texture handle is a long that follows bytesPerRow and rows, while the other extents are
    * ints. The argument order must follow the bound layout.
    */
   static void copyBufferToTexture(long device, long buffer, long offset, int bytesPerRow, int rows, long texture, int mipLevel, int layer, int x, int y, int width, int height) {
      try {
         H_copyBufferToTexture.invokeExact(device, buffer, offset, bytesPerRow, rows, texture, mipLevel, layer, x, y, width, height);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Here the buffer and its long offset follow the region. This differs from copyBufferToTexture,
    * where they come first.
    */
   static void copyTextureToBuffer(long device, long texture, int mipLevel, int layer, int x, int y, int width, int height, long buffer, long offset, int bytesPerRow) {
      try {
         H_copyTextureToBuffer.invokeExact(device, texture, mipLevel, layer, x, y, width, height, buffer, offset, bytesPerRow);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * A single mipLevel serves both the source and the destination texture. The six region ints
    * follow it in source, destination, size order.
    */
   static void copyTextureToTexture(long device, long source, long destination, int mipLevel, int sourceX, int sourceY, int destinationX, int destinationY, int width, int height) {
      try {
         H_copyTextureToTexture.invokeExact(device, source, destination, mipLevel, sourceX, sourceY, destinationX, destinationY, width, height);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Because depth is a double parameter, a float argument is widened by Java before invokeExact
    * sees it. This keeps the call site matching the D layout.
    */
   static void clearTexture(long device, long texture, float r, float g, float b, float a, double depth) {
      try {
         H_clearTexture.invokeExact(device, texture, r, g, b, a, depth);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The typed parameters do the widening that invokeExact refuses. For example, an int passed as
    * clearDepth arrives as a double, so the call below always matches the bound type.
    */
   static int passBegin(long device, int colorCount, long colorViews, long colorLoads, long clearColors, long depthView, int depthLoad, double clearDepth, int width, int height, int areaX, int areaY, int areaWidth, int areaHeight, long label) {
      try {
         return (int)H_passBegin.invokeExact(device, colorCount, colorViews, colorLoads, clearColors, depthView, depthLoad, clearDepth, width, height, areaX, areaY, areaWidth, areaHeight, label);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void passEnd(long encoder) {
      try {
         H_passEnd.invokeExact(encoder);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void pushDebugGroup(long encoder, long label) {
      try {
         H_pushDebugGroup.invokeExact(encoder, label);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void popDebugGroup(long encoder) {
      try {
         H_popDebugGroup.invokeExact(encoder);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * cull and wireframe are int flags, and the two bias values are floats at the end. This follows
    * L, L, L, I, I, F, F.
    */
   static void passSetPipeline(long encoder, long pipeline, long depthState, int cull, int wireframe, float biasConstant, float biasSlope) {
      try {
         H_passSetPipeline.invokeExact(encoder, pipeline, depthState, cull, wireframe, biasConstant, biasSlope);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void passSetScissor(long encoder, int x, int y, int width, int height) {
      try {
         H_passSetScissor.invokeExact(encoder, x, y, width, height);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void passSetVertexBuffer(long encoder, int slot, long buffer, long offset) {
      try {
         H_passSetVertexBuffer.invokeExact(encoder, slot, buffer, offset);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void passSetIndexBuffer(long encoder, long buffer, int is32Bit) {
      try {
         H_passSetIndexBuffer.invokeExact(encoder, buffer, is32Bit);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void passBind(long encoder, int count, long kinds, long indices, long objects, long offsets) {
      try {
         H_passBind.invokeExact(encoder, count, kinds, indices, objects, offsets);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * length comes before index. Both are ints, so swapping them would compile and link without
    * error.
    */
   static void passSetBytes(long encoder, long data, int length, int index) {
      try {
         H_passSetBytes.invokeExact(encoder, data, length, index);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * All five values after the encoder are ints. A swap among vertexCount, instanceCount,
    * firstVertex and firstInstance would therefore go undetected by both javac and the linker.
    */
   static void passDraw(long encoder, int primitive, int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
      try {
         H_passDraw.invokeExact(encoder, primitive, vertexCount, instanceCount, firstVertex, firstInstance);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void passDrawIndexed(long encoder, int primitive, int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
      try {
         H_passDrawIndexed.invokeExact(encoder, primitive, indexCount, instanceCount, firstIndex, baseVertex, firstInstance);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * drawParameters is a native address of drawCount records. The int result is returned
    * unchanged.
    */
   static int passMultiDrawIndexed(long encoder, int primitive, long drawParameters, int drawCount, int instanceCount, int firstInstance) {
      try {
         return (int)H_passMultiDrawIndexed.invokeExact(encoder, primitive, drawParameters, drawCount, instanceCount, firstInstance);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * This takes three long arguments and a trailing drawCount. Unlike passMultiDrawIndexed, it has
    * no instanceCount or firstInstance.
    */
   static int passMultiDrawIndexedSeparate(long encoder, int primitive, long firstIndexOffsets, long indexCounts, long baseVertices, int drawCount) {
      try {
         return (int)H_passMultiDrawIndexedSeparate.invokeExact(encoder, primitive, firstIndexOffsets, indexCounts, baseVertices, drawCount);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static int passMultiDraw(long encoder, int primitive, long drawParameters, int drawCount, int instanceCount, int firstInstance) {
      try {
         return (int)H_passMultiDraw.invokeExact(encoder, primitive, drawParameters, drawCount, instanceCount, firstInstance);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * It takes two long arguments, not three as in the indexed variant, because there is no
    * baseVertices.
    */
   static int passMultiDrawSeparate(long encoder, int primitive, long firstVertices, long vertexCounts, int drawCount) {
      try {
         return (int)H_passMultiDrawSeparate.invokeExact(encoder, primitive, firstVertices, vertexCounts, drawCount);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Unlike the multi-draw wrappers, this returns nothing, so the native side cannot report a
    * result through it.
    */
   static void passDrawIndexedIndirect(long encoder, int primitive, long buffer, long offset, int drawCount) {
      try {
         H_passDrawIndexedIndirect.invokeExact(encoder, primitive, buffer, offset, drawCount);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void passDrawIndirect(long encoder, int primitive, long buffer, long offset, int drawCount) {
      try {
         H_passDrawIndirect.invokeExact(encoder, primitive, buffer, offset, drawCount);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * layerPointer is forwarded as a raw long, and the long result is returned unchanged.
    */
   static long surfaceCreate(long device, long layerPointer) {
      try {
         return (long)H_surfaceCreate.invokeExact(device, layerPointer);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * vsync and allowTearing are int flags following the two int dimensions.
    */
   static void surfaceConfigure(long surface, int width, int height, int vsync, int allowTearing) {
      try {
         H_surfaceConfigure.invokeExact(surface, width, height, vsync, allowTearing);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void traceEnable() {
      try {
         H_traceEnable.invokeExact();
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Like traceEnable and traceRead, this takes no device or encoder argument. The three long
    * values are forwarded without interpretation.
    */
   static void traceMark(int type, long a, long b, long c) {
      try {
         H_traceMark.invokeExact(type, a, b, c);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * maxRecords is an int after the buffer address, and the int result is returned unchanged.
    */
   static int traceRead(long buffer, int maxRecords) {
      try {
         return (int)H_traceRead.invokeExact(buffer, maxRecords);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The native int becomes a boolean by testing for nonzero, so any nonzero value, such as 1 or
    * -1, reads as true.
    */
   static boolean surfaceTextureBusy(long surface, long texture) {
      try {
         return (int)H_surfaceTextureBusy.invokeExact(surface, texture) != 0;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static int surfaceBlit(long device, long surface, long view, long error, int errorCapacity, int allowDirect) {
      try {
         return (int)H_surfaceBlit.invokeExact(device, surface, view, error, errorCapacity, allowDirect);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void upscaleReset(long device) {
      try {
         H_upscaleReset.invokeExact(device);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * This uses the same nonzero test as surfaceTextureBusy, so a native result of 0 is the only
    * false.
    */
   static boolean temporalSupported(long device) {
      try {
         return (int)H_temporalSupported.invokeExact(device) != 0;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static int temporalPrepare(long device, long depthView, long sourceView, long destinationView, long parameters) {
      try {
         return (int)H_temporalPrepare.invokeExact(device, depthView, sourceView, destinationView, parameters);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static int temporalInfo(long handle, long out, int capacity) {
      try {
         return (int)H_temporalInfo.invokeExact(handle, out, capacity);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static int temporalUpscale(long device, long sourceView, long handDepthView, long destinationView, float jitterX, float jitterY, int reset) {
      try {
         return (int)H_temporalUpscale.invokeExact(device, sourceView, handDepthView, destinationView, jitterX, jitterY, reset);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static int upscale(long device, long sourceView, long destinationView, int metalFx, float sharpness) {
      try {
         return (int)H_upscale.invokeExact(device, sourceView, destinationView, metalFx, sharpness);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * This returns nothing; all results go into the memory at out, which the caller must allocate.
    * The handle is linked as critical.
    */
   static void surfaceTakePresentGpu(long surface, long out) {
      try {
         H_surfaceTakePresentGpu.invokeExact(surface, out);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Like surfaceTakePresentGpu, it is critical and void, and its results are written into
    * caller-owned memory at out.
    */
   static void surfaceTakeStats(long surface, long out) {
      try {
         H_surfaceTakeStats.invokeExact(surface, out);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void surfaceDestroy(long surface) {
      try {
         H_surfaceDestroy.invokeExact(surface);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void setOption(long device, int option, int value) {
      try {
         H_setOption.invokeExact(device, option, value);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * which is an int selector. The long result comes from a handle linked as critical.
    */
   static long takeStat(long device, int which) {
      try {
         return (long)H_takeStat.invokeExact(device, which);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long takeGpuNs(long device) {
      try {
         return (long)H_takeGpuNs.invokeExact(device);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long takeUploadGpuNs(long device) {
      try {
         return (long)H_takeUploadGpuNs.invokeExact(device);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static int profileEnable(long device) {
      try {
         return (int)H_profileEnable.invokeExact(device);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * source is forwarded as a raw long address, and the int result is returned unchanged.
    */
   static int probeEnable(long device, long source) {
      try {
         return (int)H_probeEnable.invokeExact(device, source);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static int takePassTrace(long device, long buffer, int maxRecords) {
      try {
         return (int)H_takePassTrace.invokeExact(device, buffer, maxRecords);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static void takeProbeStats(long device, long out) {
      try {
         H_takeProbeStats.invokeExact(device, out);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * reverseDepth is an int flag after count. Both are ints, so their order has to be kept by
    * hand.
    */
   static int passProbeQueries(long encoder, long queries, int count, int reverseDepth) {
      try {
         return (int)H_passProbeQueries.invokeExact(encoder, queries, count, reverseDepth);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long takeProfileStat(long device, int which) {
      try {
         return (long)H_takeProfileStat.invokeExact(device, which);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long takeUploadGpuCommands(long device) {
      try {
         return (long)H_takeUploadGpuCommands.invokeExact(device);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static long takeGpuFrames(long device) {
      try {
         return (long)H_takeGpuFrames.invokeExact(device);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * The address and capacity pair follows the int desired flag, as the error buffers do in other
    * wrappers. The int result is returned unchanged.
    */
   static int metal4Enable(long device, int desired, long reason, int capacity) {
      try {
         return (int)H_metal4Enable.invokeExact(device, desired, reason, capacity);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   static int metal4Encoding(long device, long reason, int capacity) {
      try {
         return (int)H_metal4Encoding.invokeExact(device, reason, capacity);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * refreshNs is a long between the surface and the int pacing mode, matching L, L, I.
    */
   static void surfaceSetPacing(long surface, long refreshNs, int pacing) {
      try {
         H_surfaceSetPacing.invokeExact(surface, refreshNs, pacing);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * This takes no arguments and returns nothing, matching the bare null return in bind().
    */
   static void encEnable() {
      try {
         H_encEnable.invokeExact();
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * It takes a single out address and returns nothing, so any result reaches the caller only
    * through that memory.
    */
   static void encTake(long out) {
      try {
         H_encTake.invokeExact(out);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // Errors are thrown as they are; other checked throwables are wrapped.
   static RuntimeException rethrow(Throwable t) {
      // The same object is returned unchanged, keeping its type and stack trace. A
      // NullPointerException or WrongMethodTypeException from invokeExact therefore reaches
      // callers as it is.
      if (t instanceof RuntimeException re) {
         return re;
      } else if (t instanceof Error err) {
         // Errors such as OutOfMemoryError or StackOverflowError are thrown directly instead of
         // being wrapped.
         throw err;
      } else {
         // Only checked throwables reach this branch. Each becomes the cause of an
         // IllegalStateException, so the wrappers need no throws clause.
         return new IllegalStateException(t);
      }
   }
}
