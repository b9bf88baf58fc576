package com.ixrolio.velocityprime.internal;

import java.util.Arrays;
import java.util.Objects;

/** Growable list of primitive ints. */
public final class IntList {
    private int[] data;
    private int size;

    public IntList(int capacity) {
        data = new int[Math.max(1, capacity)];
    }

    public void add(int v) {
        if (size == data.length) data = Arrays.copyOf(data, size * 2);
        data[size++] = v;
    }

    public int get(int i) {
        return data[Objects.checkIndex(i, size)];
    }

    public void set(int i, int v) {
        data[Objects.checkIndex(i, size)] = v;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int last() {
        return get(size - 1);
    }
}
