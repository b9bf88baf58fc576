/*
 * Binds the few libva, libva-drm and libc functions needed for hardware H.264 decoding through the
 * Java foreign function API, in a static initializer that records the first failure instead of
 * throwing. Callers check available() or error() before use, because any handle bound after a
 * failure stays null. openDisplay scans a fixed list of DRM nodes, turning each into an
 * initialized VA display, and on WSL may rescan after selecting the d3d12 driver. The returned
 * Display owns both the display and its fd. hasProfile asks the driver for its profile list, and
 * check and describe turn nonzero VA statuses into readable exceptions.
 */
package com.ixrolio.velocityprime.codec.h264;

import com.ixrolio.velocityprime.VelocityLog;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Hand-rolled FFM bindings to libva + libva-drm, kept tiny by calling only the handful of functions
 * VA-API hardware H.264 decode needs.
 */
final class Va {

    static final Linker LINKER = Linker.nativeLinker();
    static final AddressLayout PTR = ValueLayout.ADDRESS;
    static final ValueLayout.OfInt INT = ValueLayout.JAVA_INT;

    // ---- constants -----------------------------------------------------------------------------
    static final int PROFILE_H264_MAIN = 6;
    static final int PROFILE_H264_HIGH = 7;
    static final int PROFILE_H264_CONSTRAINED_BASELINE = 13;
    static final int ENTRYPOINT_VLD = 1;
    static final int RT_FORMAT_YUV420 = 0x00000001;
    static final int PROGRESSIVE = 0x00000001;
    static final int BUF_PICTURE = 0;
    static final int BUF_IQ_MATRIX = 1;
    static final int BUF_SLICE_PARAMETER = 4;
    static final int BUF_SLICE_DATA = 5;
    static final int INVALID_SURFACE = 0xFFFFFFFF;
    /**
     * Packs the four ASCII characters with the first in the lowest byte, so 'N' sits in bits 0 to
     * 7 and '2' in bits 24 to 31.
     */
    static final int FOURCC_NV12 = ('N') | ('V' << 8) | ('1' << 16) | ('2' << 24);

    /**
     * Null only when every binding below succeeded; otherwise it holds the message of the first
     * failure.
     */
    private static final String ERROR;

    private Va() {}

    // ---- bound methods ----------------------------------------------------------------------
    static MethodHandle open, close, setenv;
    static MethodHandle getDisplayDrm, initialize, terminate, errorStr, maxNumProfiles, queryConfigProfiles;
    static MethodHandle createConfig, destroyConfig, createSurfaces, destroySurfaces;
    static MethodHandle createContext, destroyContext, createBuffer, destroyBuffer;
    static MethodHandle beginPicture, renderPicture, endPicture, syncSurface;
    static MethodHandle createImage, destroyImage, getImage, mapBuffer, unmapBuffer;

    static {
        // A local is used because the final static field may be assigned only once, and assigning
        // it in both the try and the catch would break definite assignment.
        String err = null;
        try {
            // This throw lands in the catch below, so the class still loads on other systems and
            // available() reports false.
            if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")) {
                throw new IllegalStateException("VA-API is Linux only");
            }
            Arena g = Arena.global();
            // Both lookups use the global arena, so the libraries stay loaded for the life of the
            // JVM and the handles never outlive them.
            SymbolLookup va = SymbolLookup.libraryLookup("libva.so.2", g);
            SymbolLookup drm = SymbolLookup.libraryLookup("libva-drm.so.2", g);
            SymbolLookup libc = LINKER.defaultLookup();
            // open is bound without the variadic mode argument, which is enough because it is only
            // called with access flags and no O_CREAT.
            open = fn(libc, "open", INT, PTR, INT);
            close = fn(libc, "close", INT, INT);
            setenv = fn(libc, "setenv", INT, PTR, PTR, INT);
            // VADisplay = void* (an opaque pointer); int vaInitialize(VADisplay, int*, int*); status getters return int.
            getDisplayDrm = fn(drm, "vaGetDisplayDRM", PTR, INT);
            initialize = fn(va, "vaInitialize", INT, PTR, PTR, PTR);
            terminate = fn(va, "vaTerminate", INT, PTR);
            errorStr = fn(va, "vaErrorStr", PTR, INT);
            maxNumProfiles = fn(va, "vaMaxNumProfiles", INT, PTR);
            queryConfigProfiles = fn(va, "vaQueryConfigProfiles", INT, PTR, PTR, PTR);
            createConfig = fn(va, "vaCreateConfig", INT, PTR, INT, INT, PTR, INT, PTR);
            destroyConfig = fn(va, "vaDestroyConfig", INT, PTR, INT);
            createSurfaces = fn(va, "vaCreateSurfaces", INT, PTR, INT, INT, INT, PTR, INT, PTR, INT);
            destroySurfaces = fn(va, "vaDestroySurfaces", INT, PTR, PTR, INT);
            createContext = fn(va, "vaCreateContext", INT, PTR, INT, INT, INT, INT, PTR, INT, PTR);
            destroyContext = fn(va, "vaDestroyContext", INT, PTR, INT);
            createBuffer = fn(va, "vaCreateBuffer", INT, PTR, INT, INT, INT, INT, PTR, PTR);
            destroyBuffer = fn(va, "vaDestroyBuffer", INT, PTR, INT);
            beginPicture = fn(va, "vaBeginPicture", INT, PTR, INT, INT);
            renderPicture = fn(va, "vaRenderPicture", INT, PTR, INT, PTR, INT);
            endPicture = fn(va, "vaEndPicture", INT, PTR, INT);
            syncSurface = fn(va, "vaSyncSurface", INT, PTR, INT);
            createImage = fn(va, "vaCreateImage", INT, PTR, PTR, INT, INT, PTR);
            destroyImage = fn(va, "vaDestroyImage", INT, PTR, INT);
            getImage = fn(va, "vaGetImage", INT, PTR, INT, INT, INT, INT, INT, INT);
            mapBuffer = fn(va, "vaMapBuffer", INT, PTR, INT, PTR);
            unmapBuffer = fn(va, "vaUnmapBuffer", INT, PTR, INT);
        } catch (Throwable t) {
            // Catching Throwable also covers linkage errors; the toString fallback keeps ERROR
            // non-null when an exception has no message.
            err = t.getMessage() == null ? t.toString() : t.getMessage();
        }
        ERROR = err;
    }

    private static MethodHandle fn(SymbolLookup lib, String name, MemoryLayout ret, MemoryLayout... args) {
        // A missing symbol throws here, which stops the static block and leaves every later handle
        // unbound.
        MemorySegment s = lib.find(name).orElseThrow(() -> new IllegalStateException("missing " + name));
        return LINKER.downcallHandle(s, FunctionDescriptor.of(ret, args));
    }

    static boolean available() { return ERROR == null; }
    static String error() { return ERROR; }

    /** Human-readable VA status code (vaErrorStr). */
    static String describe(int status) {
        try {
            // invokeExact needs the exact signature, hence the cast. The returned C string pointer
            // is a zero-length segment, so it is reinterpreted with a 256-byte bound before
            // reading up to the NUL.
            MemorySegment s = (MemorySegment) errorStr.invokeExact(status);
            return s.reinterpret(256).getString(0) + " (" + status + ")";
        } catch (Throwable t) { return "VA error " + status; }
    }

    static void check(int status, String what) {
        // VA returns 0 for success, so any other status becomes an exception naming the failed
        // step.
        if (status != 0) throw new IllegalStateException(what + " failed: " + describe(status));
    }

    /** An opened VA display plus the DRM fd backing it, with matching teardown. */
    record Display(MemorySegment dpy, int fd) {
        void close() {
            try {
                // invokeExact needs its result cast to int even when unused. vaTerminate runs
                // before the fd is closed because the display was built on that fd; failures are
                // ignored so that teardown always finishes.
                int ignored = (int) terminate.invokeExact(dpy);
                ignored = (int) Va.close.invokeExact(fd);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Opens a working VA display: scans {@code /dev/dri} render nodes and calls {@code vaInitialize}
     * (which succeeds only where there's a real driver), trying the D3D12 (WSL) driver as a fallback.
     * Throws a short reason on failure.
     */
    static Display openDisplay() {
        String forced = System.getenv("LIBVA_DRIVER_NAME");
        // The presence of /dev/dxg is taken as the sign of running under WSL.
        boolean wsl = Files.exists(Path.of("/dev/dxg"));
        StringBuilder why = new StringBuilder();
        // Attempt 0 uses the environment as it is; attempt 1 happens only on WSL when the user did
        // not force a driver.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (attempt == 1) {
                if (forced != null || !wsl) break;
                try (Arena a = Arena.ofConfined()) {
                    // setenv with overwrite 0 changes the native process environment that libva
                    // reads, not the JVM's cached System.getenv view.
                    int invokeExact = (int) setenv.invokeExact(a.allocateFrom("LIBVA_DRIVER_NAME"), a.allocateFrom("d3d12"), 0);
                } catch (Throwable ignored) { break; }
            }
            for (String node : new String[] {"/dev/dri/renderD128", "/dev/dri/renderD129", "/dev/dri/card0"}) {
                Path np = Path.of(node);
                if (!Files.exists(np)) continue;
                if (!Files.isReadable(np) || !Files.isWritable(np)) {
                    // Nodes are scanned again on the second attempt, so a reason is appended only
                    // if that node is not already named.
                    if (why.indexOf(node) < 0) {
                        why.append(node).append(" isn't accessible (add your user to the '")
                                .append(node.contains("render") ? "render" : "video").append("' group); ");
                    }
                    continue;
                }
                try (Arena a = Arena.ofConfined()) {
                    int fd = (int) open.invokeExact(a.allocateFrom(node), 2); // O_RDWR
                    // A negative return from open means failure; the node is skipped with a
                    // reason.
                    if (fd < 0) {
                        if (why.indexOf(node) < 0) why.append("couldn't open ").append(node).append("; ");
                        continue;
                    }
                    MemorySegment dpy = (MemorySegment) getDisplayDrm.invokeExact(fd);
                    // A NULL display records no reason, but the fd is closed so it does not leak.
                    if (dpy.equals(MemorySegment.NULL)) {
                        int ignored = (int) close.invokeExact(fd);
                        continue;
                    }
                    MemorySegment major = a.allocate(INT);
                    MemorySegment minor = a.allocate(INT);
                    int st = (int) initialize.invokeExact(dpy, major, minor);
                    if (st == 0) return new Display(dpy, fd); // opened a working display — keep the fd
                    if (why.indexOf(node) < 0) why.append("vaInitialize on ").append(node).append(": ").append(describe(st)).append("; ");
                    // On a failed vaInitialize both the display and the fd are released before the
                    // next node is tried.
                    int ignored = (int) terminate.invokeExact(dpy);
                    ignored = (int) close.invokeExact(fd);
                } catch (Throwable t) { VelocityLog.debug("VA-API on " + node + ": " + t.toString()); }
            }
        }
        // Strips the trailing "; " (two characters) from the last reason; with no reasons at all,
        // no node existed.
        throw new IllegalStateException(why.length() > 0 ? why.substring(0, why.length() - 2) : "no GPU render node (/dev/dri) found");
    }

    /** Whether the driver supports the given profile (vaQueryConfigProfiles). */
    static boolean hasProfile(MemorySegment dpy, int profile) {
        try (Arena a = Arena.ofConfined()) {
            // A zero or negative maximum means there is nothing to query, so the profile is
            // treated as unsupported.
            int max = (int) maxNumProfiles.invokeExact(dpy);
            if (max <= 0) return false;
            // The list holds max ints, the upper bound the driver reports for what
            // vaQueryConfigProfiles may write.
            MemorySegment list = a.allocate(INT, max);
            MemorySegment num = a.allocate(INT);
            if ((int) queryConfigProfiles.invokeExact(dpy, list, num) != 0) return false;
            // Only the first n entries written by the driver are checked, not all max slots.
            int n = num.get(INT, 0);
            for (int i = 0; i < n; i++) if (list.getAtIndex(INT, i) == profile) return true;
            return false;
        } catch (Throwable t) { return false; }
    }

}
