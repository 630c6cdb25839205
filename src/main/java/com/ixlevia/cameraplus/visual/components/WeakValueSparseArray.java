/*
 * Maps int keys to values held through WeakReference, so entries don't keep values alive.
 */
package com.ixlevia.cameraplus.visual.components;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

public class WeakValueSparseArray<V> {

    private final SparseArray<WeakReference<V>> items = new SparseArray<>();

    public void put(V value, int key) {
        items.put(key, new WeakReference<>(value));
    }
}
