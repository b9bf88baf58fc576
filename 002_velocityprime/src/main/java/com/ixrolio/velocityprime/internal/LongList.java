package com.ixrolio.velocityprime.internal;

import java.util.Arrays;
import java.util.Objects;

/** Growable list of primitive longs. */
public final class LongList {
    private long[] data;
    private int size;

    public LongList() {
        this(16);
    }

    public LongList(int capacity) {
        data = new long[Math.max(1, capacity)];
    }

    public void add(long v) {
        if (size == data.length) data = Arrays.copyOf(data, size * 2);
        data[size++] = v;
    }

    public long get(int i) {
        return data[Objects.checkIndex(i, size)];
    }

    public int size() {
        return size;
    }
}
