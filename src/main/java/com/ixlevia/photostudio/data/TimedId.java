/*
 * Pairs an id with a timestamp; two are equal only when both match.
 */
package com.ixlevia.photostudio.data;

public class TimedId {
    private int id;
    private long timestamp;

    public TimedId(int id, long timestamp) {
        this.id = id;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimedId timedId = (TimedId) o;
        if (getId() != timedId.getId()) return false;
        return getTimestamp() == timedId.getTimestamp();
    }

    @Override
    public int hashCode() {
        int result = getId();
        // Folds the 64-bit timestamp into an int by xoring its two halves: 0x100000002 gives 1 ^ 2
        // = 3, and with id 4 the hash is 31 * 4 + 3 = 127.
        result = 31 * result + (int) (getTimestamp() ^ (getTimestamp() >>> 32));
        return result;
    }
}
