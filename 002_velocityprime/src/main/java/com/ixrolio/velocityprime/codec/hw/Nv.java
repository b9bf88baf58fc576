/*
 * Loads the CUDA driver and NVDEC libraries once, at class initialization, binds them as downcall
 * handles, initializes the driver and records the first device's name. Any failure in that step is
 * stored as a message instead of thrown, so available() must be checked before any handle is used.
 * Callers share one refcounted context through acquireContext and releaseContext, and push it onto
 * their thread around native calls, popping it afterwards. supports() runs that whole sequence to
 * query decoder capabilities for one codec.
 */
package com.ixrolio.velocityprime.codec.hw;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.Locale;
import java.util.Optional;

// Minimal FFM bindings for NVIDIA's hardware video decode pair: the CUDA driver (nvcuda / libcuda.so.1)
// for the device context and device-to-host copies, plus the decode lib (nvcuvid) for parsing + decoding.
// No JNI, no native code we ship. The interface structs are read with plain offsets.
final class Nv {

    static final Linker LINKER = Linker.nativeLinker();
    static final AddressLayout PTR = ValueLayout.ADDRESS;
    static final ValueLayout.OfInt INT = ValueLayout.JAVA_INT;
    static final ValueLayout.OfLong LONG = ValueLayout.JAVA_LONG;
    /**
     * C long differs in width by platform (4 bytes on Windows, 8 on 64-bit Linux), so its layout
     * comes from the linker rather than being fixed.
     */
    static final MemoryLayout C_LONG = LINKER.canonicalLayouts().get("long");
    static final int C_LONG_SIZE = (int) C_LONG.byteSize();

    /**
     * Codec ids are written as the first int of the capabilities buffer in supports().
     */
    static final int CODEC_H264 = 4;
    static final int CODEC_HEVC = 8;
    static final int CODEC_VP9 = 10;
    static final int CODEC_AV1 = 11;

    // CUVIDDECODECAPS: offset of the "is supported" byte, and a buffer size comfortably larger than the struct.
    static final long CAPS_OUT_IS_SUPPORTED = 24;
    static final int CAPS_SIZE = 256;

    /**
     * Holds the message of the first failure in the static initializer; a caught failure always
     * leaves it non-null.
     */
    private static final String ERROR; // null = works fine

    /**
     * Assigned only in the static initializer; if loading stopped partway, later handles stay
     * null, which is why callers gate on available().
     */
    static MethodHandle cuInit, cuDeviceGet, cuDeviceGetName, cuCtxCreate, cuCtxDestroy,
            cuCtxPush, cuCtxPop, cuMemcpyDtoH, cuMemAllocHost, cuMemFreeHost;
    static MethodHandle lockCreate, lockDestroy, parserCreate, parserParse, parserDestroy,
            decoderCreate, decoderDestroy, decodePicture, mapFrame, unmapFrame, getCaps;

    /**
     * Guards context and contextUsers together so creation, counting and destruction never
     * interleave.
     */
    private static final Object CTX_LOCK = new Object();
    private static MemorySegment context = MemorySegment.NULL;
    private static int contextUsers;
    /**
     * Stays "?" when the name query returns an error.
     */
    private static String deviceName = "?";

    private Nv() {}

    static {
        String err = null;
        try {
            // Anything not matching "win" or "mac" is treated as Linux and uses the versioned
            // shared-object names.
            boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
            boolean mac = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
            // Thrown inside the try, so it ends up as ERROR rather than failing class loading.
            if (mac) throw new IllegalStateException("NVDEC isn't available on macOS");

            // The global arena keeps both libraries loaded for the life of the process, so the
            // handles never point into unloaded code.
            Arena global = Arena.global();
            SymbolLookup cuda = lib(windows ? "nvcuda" : "libcuda.so.1", global);
            SymbolLookup cuvid = lib(windows ? "nvcuvid" : "libnvcuvid.so.1", global);

            cuInit = fn(cuda, "cuInit", INT, INT);
            cuDeviceGet = fn(cuda, "cuDeviceGet", INT, PTR, INT);
            cuDeviceGetName = fn(cuda, "cuDeviceGetName", INT, PTR, INT, INT);
            cuCtxCreate = fn(cuda, "cuCtxCreate_v2", INT, PTR, INT, INT);
            cuCtxDestroy = fn(cuda, "cuCtxDestroy_v2", INT, PTR);
            cuCtxPush = fn(cuda, "cuCtxPushCurrent_v2", INT, PTR);
            cuCtxPop = fn(cuda, "cuCtxPopCurrent_v2", INT, PTR);
            cuMemcpyDtoH = fn(cuda, "cuMemcpyDtoH_v2", INT, PTR, LONG, LONG);
            cuMemAllocHost = fn(cuda, "cuMemAllocHost_v2", INT, PTR, LONG);
            cuMemFreeHost = fn(cuda, "cuMemFreeHost", INT, PTR);

            lockCreate = fn(cuvid, "cuvidCtxLockCreate", INT, PTR, PTR);
            lockDestroy = fn(cuvid, "cuvidCtxLockDestroy", INT, PTR);
            parserCreate = fn(cuvid, "cuvidCreateVideoParser", INT, PTR, PTR);
            parserParse = fn(cuvid, "cuvidParseVideoData", INT, PTR, PTR);
            parserDestroy = fn(cuvid, "cuvidDestroyVideoParser", INT, PTR);
            decoderCreate = fn(cuvid, "cuvidCreateDecoder", INT, PTR, PTR);
            decoderDestroy = fn(cuvid, "cuvidDestroyDecoder", INT, PTR);
            decodePicture = fn(cuvid, "cuvidDecodePicture", INT, PTR, PTR);
            mapFrame = fn(cuvid, "cuvidMapVideoFrame64", INT, PTR, INT, PTR, PTR, PTR);
            unmapFrame = fn(cuvid, "cuvidUnmapVideoFrame64", INT, PTR, LONG);
            getCaps = fn(cuvid, "cuvidGetDecoderCaps", INT, PTR);

            // cuInit must succeed before any other driver call; a nonzero code here marks the
            // whole binding unavailable.
            int rc = (int) cuInit.invokeExact(0);
            if (rc != 0) throw new IllegalStateException("cuInit failed (" + rc + ")");
            try (Arena a = Arena.ofConfined()) {
                MemorySegment dev = a.allocate(INT);
                // Only device ordinal 0 is ever used, here and in acquireContext.
                check((int) cuDeviceGet.invokeExact(dev, 0), "cuDeviceGet");
                MemorySegment name = a.allocate(256);
                // A failed name query is not fatal; getString reads up to the first NUL within the
                // 256-byte buffer.
                if ((int) cuDeviceGetName.invokeExact(name, 256, dev.get(INT, 0)) == 0) {
                    deviceName = name.getString(0);
                }
            }
        } catch (Throwable t) {
            err = t.getMessage() == null ? t.toString() : t.getMessage();
        }
        ERROR = err;
    }

    /**
     * libraryLookup signals a library that cannot be loaded with IllegalArgumentException; it is
     * rewrapped so ERROR reads as a missing driver.
     */
    private static SymbolLookup lib(String name, Arena arena) {
        try {
            return SymbolLookup.libraryLookup(name, arena);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("no NVIDIA driver library (" + name + ")");
        }
    }

    /**
     * Return and argument layouts must match how each handle is invoked, since every call site
     * uses invokeExact with an exact cast; for example, cuInit is bound as int(int) and called as
     * (int) cuInit.invokeExact(0).
     */
    private static MethodHandle fn(SymbolLookup lib, String name, MemoryLayout ret, MemoryLayout... args) {
        Optional<MemorySegment> s = lib.find(name);
        if (s.isEmpty()) throw new IllegalStateException("driver is missing " + name);
        return LINKER.downcallHandle(s.get(), FunctionDescriptor.of(ret, args));
    }

    static boolean available() { return ERROR == null; }
    static String error() { return ERROR; }
    static String device() { return deviceName; }

    /**
     * Zero is success for both the CUDA driver and NVDEC calls; any other code becomes an
     * exception naming the call.
     */
    static void check(int rc, String what) {
        if (rc != 0) throw new IllegalStateException(what + " failed (CUDA error " + rc + ")");
    }

    // Shared process-wide context, refcounted so it is destroyed when the last user releases it.
    static MemorySegment acquireContext() throws Throwable {
        synchronized (CTX_LOCK) {
            // For example, two acquires raise the count to 2, the first release drops it to 1 and
            // keeps the context, and the second release destroys it.
            if (contextUsers == 0) {
                try (Arena a = Arena.ofConfined()) {
                    MemorySegment dev = a.allocate(INT);
                    check((int) cuDeviceGet.invokeExact(dev, 0), "cuDeviceGet");
                    MemorySegment out = a.allocate(PTR);
                    check((int) cuCtxCreate.invokeExact(out, 0, dev.get(INT, 0)), "cuCtxCreate");
                    context = out.get(PTR, 0);
                    MemorySegment popped = a.allocate(PTR);
                    // Creating a context makes it current on the calling thread, so it is popped
                    // at once and the creator is left no different from other users.
                    int ignored = (int) cuCtxPop.invokeExact(popped); // creation makes it current; users push it themselves
                }
            }
            // Reached only after a successful creation, so a failed create leaves the count at
            // zero and the next acquire tries again.
            contextUsers++;
            return context;
        }
    }

    static void releaseContext() {
        synchronized (CTX_LOCK) {
            // Extra releases are ignored so the count never goes negative.
            if (contextUsers <= 0) return;
            if (--contextUsers == 0 && !context.equals(MemorySegment.NULL)) {
                // Destroy errors are swallowed and the handle is cleared regardless, so a later
                // acquire always creates a fresh context.
                try { int ignored = (int) cuCtxDestroy.invokeExact(context); } catch (Throwable ignored) { }
                context = MemorySegment.NULL;
            }
        }
    }

    /**
     * Each successful push must be paired with pop on the same thread.
     */
    static void push(MemorySegment ctx) throws Throwable { check((int) cuCtxPush.invokeExact(ctx), "cuCtxPushCurrent"); }
    /**
     * The popped context is written into a slot from the caller's arena and not used; the return
     * code is ignored.
     */
    static void pop(Arena scratch) throws Throwable {
        MemorySegment out = scratch.allocate(PTR);
        int ignored = (int) cuCtxPop.invokeExact(out);
    }

    /**
     * Any failure, including a missing driver or a nonzero status from the capabilities query, is
     * reported as false rather than thrown.
     */
    static boolean supports(int codec) {
        if (!available()) return false;
        try {
            MemorySegment ctx = acquireContext();
            try {
                try (Arena a = Arena.ofConfined()) {
                    push(ctx);
                    try {
                        MemorySegment caps = a.allocate(CAPS_SIZE);
                        // The input fields are three ints at offsets 0, 4 and 8, ahead of the
                        // output byte at CAPS_OUT_IS_SUPPORTED.
                        caps.set(INT, 0, codec);
                        caps.set(INT, 4, 1);              // YUV420 8-bit
                        caps.set(INT, 8, 0);
                        if ((int) getCaps.invokeExact(caps) != 0) return false;
                        return caps.get(ValueLayout.JAVA_BYTE, CAPS_OUT_IS_SUPPORTED) != 0;
                    } finally {
                        // Popping in finally means the context is not left current on this thread,
                        // even after an early return.
                        pop(a);
                    }
                }
            } finally {
                // Balances the acquire above, so a capability probe never holds the shared context
                // alive.
                releaseContext();
            }
        } catch (Throwable t) {
            return false;
        }
    }
}
