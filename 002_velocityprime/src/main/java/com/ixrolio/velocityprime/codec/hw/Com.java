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
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

// Minimal FFM bindings for COM, Media Foundation and Direct3D 11 on Windows: the few exported
// functions the decoder and the WASAPI output call, plus a generic vtable caller for COM methods.
// No JNI, no native code we ship. On other systems the class loads, the handles stay null and
// available() is false; guid, l and sameGuid still work.
public final class Com {

    public static final Linker LINKER = Linker.nativeLinker();
    public static final AddressLayout PTR = ValueLayout.ADDRESS;
    public static final ValueLayout.OfInt INT = ValueLayout.JAVA_INT;
    public static final ValueLayout.OfLong LONG = ValueLayout.JAVA_LONG;

    private static final String ERROR; // null = works fine

    public static MethodHandle coInitializeEx, coUninitialize, coCreateInstance, coTaskMemFree;
    static MethodHandle mfStartup, mfShutdown, mfCreateMediaType, mfCreateSample, mfCreateMemoryBuffer,
            mfCreateDxgiDeviceManager, d3d11CreateDevice;

    // One downcall handle per method shape, shared by every COM object.
    private static final Map<FunctionDescriptor, MethodHandle> METHODS = new ConcurrentHashMap<>();

    private Com() {}

    static {
        String err = null;
        try {
            if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"))
                throw new IllegalStateException("COM is Windows only (this is " + System.getProperty("os.name") + ")");
            Arena global = Arena.global();
            SymbolLookup ole32 = lib("ole32", global);
            SymbolLookup mfplat = lib("mfplat", global);
            SymbolLookup d3d11 = lib("d3d11", global);

            coInitializeEx = fn(ole32, "CoInitializeEx", INT, PTR, INT);
            coUninitialize = LINKER.downcallHandle(find(ole32, "CoUninitialize"), FunctionDescriptor.ofVoid());
            coCreateInstance = fn(ole32, "CoCreateInstance", INT, PTR, PTR, INT, PTR, PTR);
            coTaskMemFree = LINKER.downcallHandle(find(ole32, "CoTaskMemFree"), FunctionDescriptor.ofVoid(PTR));

            mfStartup = fn(mfplat, "MFStartup", INT, INT, INT);
            mfShutdown = fn(mfplat, "MFShutdown", INT);
            mfCreateMediaType = fn(mfplat, "MFCreateMediaType", INT, PTR);
            mfCreateSample = fn(mfplat, "MFCreateSample", INT, PTR);
            mfCreateMemoryBuffer = fn(mfplat, "MFCreateMemoryBuffer", INT, INT, PTR);
            mfCreateDxgiDeviceManager = fn(mfplat, "MFCreateDXGIDeviceManager", INT, PTR, PTR);
            d3d11CreateDevice = fn(d3d11, "D3D11CreateDevice", INT, PTR, INT, PTR, INT, PTR, INT, INT, PTR, PTR, PTR);
        } catch (Throwable t) {
            err = t.getMessage() == null ? t.toString() : t.getMessage();
        }
        ERROR = err;
    }

    private static SymbolLookup lib(String name, Arena arena) {
        try {
            return SymbolLookup.libraryLookup(name, arena);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("no system library " + name);
        }
    }

    private static MemorySegment find(SymbolLookup lib, String name) {
        Optional<MemorySegment> s = lib.find(name);
        if (s.isEmpty()) throw new IllegalStateException("system library is missing " + name);
        return s.get();
    }

    private static MethodHandle fn(SymbolLookup lib, String name, MemoryLayout ret, MemoryLayout... args) {
        return LINKER.downcallHandle(find(lib, name), FunctionDescriptor.of(ret, args));
    }

    public static boolean available() { return ERROR == null; }
    public static String error() { return ERROR; }

    /** Throws for a failed HRESULT (negative); success codes such as S_FALSE pass. */
    public static void check(int hr, String what) {
        if (hr < 0) throw new IllegalStateException(what + " failed (HRESULT 0x" + Integer.toHexString(hr) + ")");
    }

    /** A 16-byte GUID from its text form; Data1-3 are stored little-endian, Data4 as written. */
    public static MemorySegment guid(Arena arena, String text) {
        String hex = text.replace("-", "").replace("{", "").replace("}", "");
        MemorySegment g = arena.allocate(16, 4);
        ValueLayout.OfInt le32 = ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
        ValueLayout.OfShort le16 = ValueLayout.JAVA_SHORT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
        g.set(le32, 0, (int) Long.parseLong(hex.substring(0, 8), 16));
        g.set(le16, 4, (short) Integer.parseInt(hex.substring(8, 12), 16));
        g.set(le16, 6, (short) Integer.parseInt(hex.substring(12, 16), 16));
        for (int i = 0; i < 8; i++) {
            g.set(ValueLayout.JAVA_BYTE, 8 + i, (byte) Integer.parseInt(hex.substring(16 + 2 * i, 18 + 2 * i), 16));
        }
        return g;
    }

    public static boolean sameGuid(MemorySegment a, MemorySegment b) {
        return a.reinterpret(16).mismatch(b.reinterpret(16)) == -1;
    }

    /** The shape of a COM method: its arguments after {@code this}, returning an HRESULT. */
    public static FunctionDescriptor l(MemoryLayout... args) {
        MemoryLayout[] all = new MemoryLayout[args.length + 1];
        all[0] = PTR;
        System.arraycopy(args, 0, all, 1, args.length);
        return FunctionDescriptor.of(INT, all);
    }

    /** Calls vtable slot {@code slot} of {@code self} and returns the HRESULT. */
    public static int call(MemorySegment self, int slot, FunctionDescriptor shape, Object... args) {
        MemorySegment obj = self.reinterpret(PTR.byteSize());
        MemorySegment vtable = obj.get(PTR, 0).reinterpret((slot + 1) * PTR.byteSize());
        MemorySegment target = vtable.getAtIndex(PTR, slot);
        MethodHandle h = METHODS.computeIfAbsent(shape, LINKER::downcallHandle);
        Object[] all = new Object[args.length + 2];
        all[0] = target;
        all[1] = self;
        System.arraycopy(args, 0, all, 2, args.length);
        try {
            return (int) h.invokeWithArguments(all);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** IUnknown::Release; NULL and null are ignored. */
    public static void release(MemorySegment obj) {
        if (obj == null || obj.equals(MemorySegment.NULL)) return;
        call(obj, 2, l());
    }
}
