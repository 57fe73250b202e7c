package app.util.collections;

import support.SharedDefault;

import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

public abstract class MapIterator {
    public int expectedModCount;
    public int lastIndex;
    public Object map;
    public int nextIndex;

    public MapIterator() {
        // Lazily creates the shared default instance.
        if (SharedDefault.instance == null) {
            SharedDefault.instance = new SharedDefault(16);
        }
    }

    /**
     * Reads a short at byte offset lastIndex + i from the ByteBuffer in map. Any i at or past
     * expectedModCount yields 0.
     */
    public int getShortAt(int i) {
        return i < this.expectedModCount ? ((ByteBuffer) this.map).getShort(this.lastIndex + i) : 0;
    }

    public void checkForComodification() {
        if (((IndexedMap) this.map).modCount != this.expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    public void skipRemovedEntries() {
        while (true) {
            int i = this.nextIndex;
            IndexedMap indexedMap = (IndexedMap) this.map;
            // A negative presence entry marks a removed slot. nextIndex moves past such slots and
            // stops at length.
            if (i < indexedMap.length && indexedMap.presenceArray[i] < 0) {
                this.nextIndex = i + 1;
            } else {
                return;
            }
        }
    }

    public boolean hasNext() {
        return this.nextIndex < ((IndexedMap) this.map).length;
    }

    public void remove() {
        checkForComodification();
        // -1 means there is no current element. It is set after every removal, so two removes in a
        // row throw.
        if (this.lastIndex == -1) {
            throw new IllegalStateException("Call next() before removing element from the iterator.");
        }
        IndexedMap indexedMap = (IndexedMap) this.map;
        indexedMap.checkIsMutable();
        indexedMap.removeEntryAt(this.lastIndex);
        this.lastIndex = -1;
        // Resyncs with the map's count so this iterator's own removal does not trip
        // checkForComodification.
        this.expectedModCount = indexedMap.modCount;
    }

    public MapIterator(int i) {}
}
