package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.data.BitmapFiles;
import com.ixlevia.photostudio.data.Operation;

import java.util.Vector;

/**
 * The operations applied to the current photo, in the order they were made.
 */
public class BundleCacheBase {

    private final Vector<Operation> operations = new Vector<>();

    public Vector<Operation> getOperations() {
        return operations;
    }

    public void addOperation(Operation operation) {
        operations.add(operation);
    }

    public void addOperationAt(int position, Operation operation) {
        operations.add(position, operation);
    }

    public void setOperation(int position, Operation operation) {
        operations.set(position, operation);
    }

    /**
     * The forms with a bitmap also make it the current photo in BitmapCache: it is the editor's
     * result after the operation.
     */
    public void addOperation(Operation operation, Bitmap result) {
        addOperation(operation);
        setCurrent(result);
    }

    public void addOperationAt(int position, Operation operation, Bitmap result) {
        addOperationAt(position, operation);
        setCurrent(result);
    }

    public void setOperation(int position, Operation operation, Bitmap result) {
        setOperation(position, operation);
        setCurrent(result);
    }

    private static void setCurrent(Bitmap result) {
        BitmapFiles files = BitmapCache.getInstance().getFiles(false);
        if (files != null) {
            files.setBitmap(result, null);
        }
    }

    /** Null when there is no operation at that position. */
    public Operation getOperation(int position) {
        return position >= 0 && position < operations.size() ? operations.get(position) : null;
    }

    public boolean isEmpty() {
        return operations.isEmpty();
    }

    public void removeLast() {
        if (!operations.isEmpty()) {
            operations.remove(operations.size() - 1);
        }
    }

    public void clear() {
        operations.clear();
    }
}
