package com.ixlevia.photostudio.utils;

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
