package com.mivorio.dev628627.app696305;

/**
 * Container of items ordered by index.
 */
public interface IndexedItems {
    void set(final int position, final IndexedItem item);
    IndexedItem get(final int position);
}
