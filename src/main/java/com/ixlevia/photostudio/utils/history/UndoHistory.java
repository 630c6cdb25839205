/*
 * Keeps a linear list of states with a cursor on the current one, which undo and redo move back
 * and forth. Pushing after an undo discards the states ahead of the cursor.
 */
package com.ixlevia.photostudio.utils.history;

import java.util.Vector;

public class UndoHistory<T> {
    private Vector<T> items;
    private int cursor = -1;

    public interface Callback {
        void run();
    }

    public UndoHistory(Vector<T> states) {
        // Uses the given Vector itself rather than a copy, and starts at its last state.
        items = states;
        cursor = states.size() - 1;
    }

    public UndoHistory() {
        items = new Vector<>();
    }

    public T undo() {
        if (canUndo()) {
            cursor--;
            return items.get(cursor);
        }
        return null;
    }

    public void push(T state) {
        if (cursor >= items.size()) return;
        if (cursor != -1 && items.get(cursor).equals(state)) {
            return;
        }

        // Example: items [A, B, C] with cursor 0 after two undos. Pushing D sets cursor to 1,
        // inserts to give [A, D, B, C], then keeps only [A, D].
        cursor++;
        if (items.size() > cursor) {
            items.add(cursor, state);
            items = new Vector<>(items.subList(0, cursor + 1));
        } else {
            items.add(state);
        }
    }

    public T redo() {
        if (canRedo()) {
            cursor++;
            return items.get(cursor);
        }
        return null;
    }

    public boolean canUndo() {
        return cursor > 0;
    }

    public boolean canRedo() {
        return items.size() != 0 && cursor < items.size() - 1;
    }

    public Vector<T> getStates() {
        return new Vector<>(items);
    }

}
